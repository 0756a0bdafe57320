<%@ taglib prefix="isc" uri="/belvenix" %>
<isc:loadProject ID="demo" screenNames="petEditor" currentScreenName="petEditor" ownerId="bob" shareId="s1" locale="de" drawFirstScreen="no"/>
