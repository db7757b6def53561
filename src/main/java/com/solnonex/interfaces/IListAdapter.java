/*
 * Empty interface, so implementing it adds no methods.
 */
package com.solnonex.interfaces;

public  interface IListAdapter {
}
