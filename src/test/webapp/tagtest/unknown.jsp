<%@ page errorPage="error.jsp" %>
<%@ taglib prefix="isc" uri="/belvenix" %>
<isc:loadDS ID="pet, noSuchDS"/>
