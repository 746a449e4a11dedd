<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="flex" uri="/WEB-INF/flex.tld" %>
<!DOCTYPE html>
<html>
<head>
    <title>Flex Sample App</title>
</head>
<body>
<flex:application swf="SampleApp" enhancedContextMenuEnabled="true" backLinksEnabled="true" browserUnloadWarningEnabled="true">
    <flex:flashvar name="startView" value="home"/>
    <flex:parameter name="menu" value="false"/>
    <flex:attribute name="styleclass" value="flexApp"/>
</flex:application>
</body>
</html>
