<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="flex" uri="/WEB-INF/flex.tld" %>
<!DOCTYPE html>
<html>
<head>
    <title>Flex Sample App in the application switcher</title>
</head>
<body>
<flex:appSwitcher appId="sampleApp" title="Sample"/>
<flex:application swf="SampleApp"/>
</body>
</html>
