// Stand-in for the host platform's OrmLocaleValue: the stored form of a multi-language text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	public OrmLocaleValue(String value) {
		super(value);
	}
}
