/*
 * Heartbeat answer with no body; it echoes the request's sequence.
 */
package com.selmelia.base.wpcf.message;

public class ActiveRespMessage extends AbstractMessage {
}
