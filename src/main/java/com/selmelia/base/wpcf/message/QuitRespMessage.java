/*
 * Message type that declares no members of its own beyond what AbstractMessage gives it.
 */
package com.selmelia.base.wpcf.message;

public class QuitRespMessage extends AbstractMessage {
}
