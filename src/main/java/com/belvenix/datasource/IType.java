package com.belvenix.datasource;

/**
 * A type definition: a DataSource or a simple type.
 */
public interface IType {
}
