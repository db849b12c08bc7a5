<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib prefix="s" uri="http://sydavia.org/utils/jsp" %>
one=${s:getParam(pageContext, 'one', 'def')}
two=${s:getParam(pageContext, 'two', null)[1]}
absent=${s:getParam(pageContext, 'absent', 'def')}
inArray=${s:inArray(s:getParam(pageContext, 'two', null), 'c')},${s:inArray(s:getParam(pageContext, 'two', null), 'd')}
hasErrors=${s:hasErrors(pageContext)}
name=${s:hasError(pageContext, 'name')}:${s:getError(pageContext, 'name')}
age=${s:hasError(pageContext, 'age')}:${s:getError(pageContext, 'age')}
msg=<s:msg/>
i18n=<s:msg i18n="true"/>
