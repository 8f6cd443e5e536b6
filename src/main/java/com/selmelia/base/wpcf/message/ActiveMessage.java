/*
 * Heartbeat request with no body, only header fields.
 */
package com.selmelia.base.wpcf.message;

public class ActiveMessage extends AbstractMessage {
}
