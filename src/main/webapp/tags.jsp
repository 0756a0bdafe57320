<%@ taglib prefix="isc" uri="/belvenix" %>
<!DOCTYPE html>
<html>
<head>
<title>Pets</title>
<script>
<isc:loadDS ID="pet, animal" loadParents="true"/>
<isc:loadDS name="zipCode"/>
<isc:loadProject ID="demo"/>
</script>
</head>
<body></body>
</html>
