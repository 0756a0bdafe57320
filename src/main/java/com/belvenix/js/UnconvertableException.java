package com.belvenix.js;

/** An object that can't be written as JS. */
public class UnconvertableException extends Exception {
}
