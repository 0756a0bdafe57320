<%@ taglib prefix="isc" uri="/belvenix" %>
<isc:loadDS ID="pet"/>
