// Stand-in for the host platform's FilterContantParserArgs: the list filter field a parser resolves.
package kd.bos.entity.filter;

public class FilterContantParserArgs {
	private final String fieldName;

	public FilterContantParserArgs(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
