// list of module files
var files = [
    "Alpha",
    "Beta.js",
    "Gamma"
];
