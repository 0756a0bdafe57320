var alpha = 1;	
/*-=- internal note -=- */
//>DEBUG
alpha = 99;
//<DEBUG
