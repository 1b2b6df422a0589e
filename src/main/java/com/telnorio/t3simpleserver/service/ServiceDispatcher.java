/*
 * Marker interface for service dispatchers; it declares no methods.
 */
package com.telnorio.t3simpleserver.service;

public interface ServiceDispatcher {

}
