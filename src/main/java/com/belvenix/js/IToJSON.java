package com.belvenix.js;

/** An object that writes its own JSON. */
public interface IToJSON {
}
