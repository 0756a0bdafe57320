// a.js - demo component
var a = 1;
//>DEBUG
console.log("debug a");
//<DEBUG
//>DEV
devOnly();
//<DEV
function add(x, y) {
	return x + y;   
}
var msg = "hello, " +
    "world";
