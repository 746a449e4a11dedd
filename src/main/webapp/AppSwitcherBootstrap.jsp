<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils, org.springframework.web.util.JavaScriptUtils" %>
<%-- Starts the top-level application switcher; the requested page runs inside it, in a frame. --%>
<%
    String appId = request.getParameter( "appId" );
    String basePath = request.getParameter( "basePath" );
    String dojoPath = request.getParameter( "dojoPath" );
    String title = request.getParameter( "title" );
    String query = (String)request.getAttribute( "javax.servlet.forward.query_string" );
    String frameSrc = request.getAttribute( "javax.servlet.forward.request_uri" ) + "?"
            + ( ( query != null ) ? query + "&" : "" ) + "launchedFromAppSwitcher=true";
%>
<!DOCTYPE html>
<html>
<head>
    <title><%= HtmlUtils.htmlEscape( title ) %></title>
    <style type="text/css">html, body, iframe { height:100%; width:100%; margin:0; padding:0; border:0; }</style>
    <script type="text/javascript">
        var dojoConfig = { async: true, packages: [{ name: 'sas', location: '<%= JavaScriptUtils.javaScriptEscape( basePath ) %>/scripts/sas' }] };
    </script>
    <script type="text/javascript" src="<%= HtmlUtils.htmlEscape( basePath + "/scripts/" + dojoPath ) %>"></script>
    <script type="text/javascript">
        require(['sas/flex/appSwitcher'], function(appSwitcher){ appSwitcher.updateTitle('<%= JavaScriptUtils.javaScriptEscape( appId ) %>', '<%= JavaScriptUtils.javaScriptEscape( title ) %>'); });
    </script>
</head>
<body>
<iframe id="<%= HtmlUtils.htmlEscape( appId ) %>" src="<%= HtmlUtils.htmlEscape( frameSrc ) %>"></iframe>
</body>
</html>
