// Stand-in for the host platform's CurrencyProp: a basedata property over bd_currency.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
	public CurrencyProp(String name) {
		super(name, "bd_currency");
	}
}
