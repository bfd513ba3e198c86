<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration" %>
<%!
  private static String esc(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<%
  String serviceIndication = esc(application.getInitParameter("serviceIndication"));
  String serverName = esc(application.getInitParameter("serverName"));
  String references = "<option value=\"0\">0 RepositoryData</option><option value=\"10\">10 IMSPublicIdentity</option>"
      + "<option value=\"11\">11 IMSUserState</option><option value=\"12\">12 S-CSCFName</option>"
      + "<option value=\"13\">13 InitialFilterCriteria</option><option value=\"14\">14 LocationInformation</option>"
      + "<option value=\"15\">15 UserState</option><option value=\"16\">16 ChargingInformation</option>"
      + "<option value=\"17\">17 MSISDN</option>";
%>
<html>
<head><title>Sh IoT</title></head>
<body>
<h1>Sh IoT</h1>

<h2>Read Sh data (UDR)</h2>
<form action="udr" method="post">
  User <input name="userName" value="sip:alice@example.com">
  Data <select name="requestType"><%= references %></select>
  Domain <select name="domainType"><option value="0">0 PS</option><option value="1">1 CS</option></select>
  Service <input name="serviceIndication" value="<%= serviceIndication %>">
  Server <input name="serverName" value="<%= serverName %>">
  <input type="hidden" name="nextPage" value="index.jsp">
  <input type="submit" value="Read">
</form>

<h2>View profile</h2>
<form action="profile" method="post">
  User <input name="userName" value="sip:alice@example.com">
  <input type="hidden" name="nextPage" value="index.jsp">
  <input type="submit" value="View">
</form>

<h2>Update repository data (PUR)</h2>
<form action="pur" method="post">
  User <input name="userName" value="sip:alice@example.com">
  <input type="hidden" name="requestType" value="0">
  <input type="hidden" name="domainType" value="1">
  Service <input name="serviceIndication" value="<%= serviceIndication %>">
  <input type="hidden" name="serverName" value="<%= serverName %>">
  serviceData <input name="serviceData" value="color"> (empty removes ServiceData)
  serviceValue <input name="serviceValue" value="blue">
  <input type="hidden" name="nextPage" value="index.jsp">
  <input type="submit" value="Update">
</form>

<h2>Subscribe (SNR)</h2>
<form action="snr" method="post">
  User <input name="userName" value="sip:alice@example.com">
  Data <select name="requestType"><%= references %></select>
  <input type="hidden" name="domainType" value="1">
  Service <input name="serviceIndication" value="<%= serviceIndication %>">
  Server <input name="serverName" value="<%= serverName %>">
  <input type="hidden" name="nextPage" value="index.jsp">
  <input type="submit" value="Subscribe">
</form>

<h2>Results</h2>
<table border="1">
<%
  for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements(); ) {
    String name = names.nextElement();
%>
  <tr><td><%= esc(name) %></td><td><pre><%= esc(session.getAttribute(name)) %></pre></td></tr>
<% } %>
</table>
</body>
</html>
