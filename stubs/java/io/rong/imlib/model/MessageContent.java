// Stand-in for the chat SDK's message content base type.
package io.rong.imlib.model;

public abstract class MessageContent {
}
