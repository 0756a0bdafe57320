//>DEV
var betaDev = true;
//<DEV
var beta = alpha + 1;
