// Stand-in for the host platform's TextField: a text field with its maximum length (default 255).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
	public int getMaxLength() {
		return spec.getInteger("maxLength") == null ? 255 : spec.getInteger("maxLength");
	}
}
