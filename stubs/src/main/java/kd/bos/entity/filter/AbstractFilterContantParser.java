// Stand-in for the host platform's AbstractFilterContantParser: resolves a list filter condition of a field into a
// QFilter (or a script filter); the list asks it through parse.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {
	protected abstract QFilter getQFilter(FilterContantParserArgs e);

	protected abstract String getScriptFilter(FilterContantParserArgs e);

	public QFilter parse(FilterContantParserArgs e) {
		return getQFilter(e);
	}
}
