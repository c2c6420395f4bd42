/*
 * Declares a final, non-extendable class with no declared members or behavior.
 */
package org.jboss.netty.handler.ssl;

public final class JettyNpnSslEngineApiModel {}
