/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: names a
 * MessageContent type on the wire. A type registered with RongIM.registerMessageType(Class) needs
 * this annotation and a public constructor taking the byte[] that its encode() gives.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** The object name the server carries the content under, e.g. "RC:TxtMsg". */
    String value();
}
