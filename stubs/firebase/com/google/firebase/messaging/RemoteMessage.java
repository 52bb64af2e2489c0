/*
 * Stand-in for Firebase's RemoteMessage, the type of an incoming push message.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
