/*
 * Stand-in for the OneDrive SDK 1.x (see com.a.a.d.u): the callback of a request, told of its
 * result or of its failure.
 */
package com.a.a.b;

public interface c<T> {

    void a(T result);

    void a(com.a.a.c.b failure);
}
