/* b.js */
var b = "b";
//>DEBUG
b = "dbg";
//<DEBUG
