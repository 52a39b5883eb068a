/*
 * Parses filter constants for a purchasing-group filter. For the field person.number it returns
 * the current user's group filter from the group parameter service; for any other field, or when
 * the service gives null, it returns null. No script filter is ever produced.
 */
package kd.scm.sou.formplugin;

import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

/**
 * 采购组过滤参数解析器
 */
public class GroupFilterContantParser extends AbstractFilterContantParser {

    @Override
    protected QFilter getQFilter(FilterContantParserArgs e)
    {
        // 限制人员过滤
        if("person.number".equals(e.getFieldName()))
        {
            // Uses the overridable factory, which returns a new service instance on each call.
            ISouGroupParamerterService service = getGroupParamerterService();
            QFilter filter = service.getCurrUserGroupFilter();
            if(filter != null)
            {
                return filter;
            }
        }

        return null;
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs e)
    {
        return null;
    }

    /**
     * 返回可扩展的数据组参数服务接口
     */
    protected ISouGroupParamerterService getGroupParamerterService()
    {
        return new SouGroupParamerterServiceImp();
    }
}
