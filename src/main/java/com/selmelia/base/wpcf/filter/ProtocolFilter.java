/*
 * Encodes and decodes WPCFP packets for a MINA filter chain. Each packet is a header (start flag,
 * total length, command, a fixed-size sequence and protocol version) followed by a body whose
 * layout depends on the command. Strings and byte arrays inside a body carry an unsigned 16-bit
 * length prefix. The encoder writes placeholders for the length and command and fills them in once
 * the body is known. The decoder waits until a full packet has accumulated and turns command
 * numbers it doesn't know into CommonMessage.
 */
package com.selmelia.base.wpcf.filter;

import static com.selmelia.base.wpcf.core.WPCFPConstants.*;

import com.selmelia.base.wpcf.message.AbstractMessage;
import com.selmelia.base.wpcf.message.ActiveMessage;
import com.selmelia.base.wpcf.message.ActiveRespMessage;
import com.selmelia.base.wpcf.message.CommonMessage;
import com.selmelia.base.wpcf.message.ForwardMessage;
import com.selmelia.base.wpcf.message.ForwardRespMessage;
import com.selmelia.base.wpcf.message.LoginMessage;
import com.selmelia.base.wpcf.message.LoginRespMessage;
import com.selmelia.base.wpcf.message.QuitMessage;
import com.selmelia.base.wpcf.message.QuitRespMessage;
import com.selmelia.base.wpcf.message.RemoveDistMapKeyMessage;
import com.selmelia.base.wpcf.message.RemoveDistMapKeyRespMessage;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * WPCFP协议编解码：26字节包头（起始标志、包长、命令字、序号、协议版本）加各消息的包体
 */
public class ProtocolFilter extends ProtocolCodecFilter {

	/**
	 * Both sides must be built with the same start flag, since the decoder rejects any packet that
	 * begins with another byte.
	 */
	public ProtocolFilter(byte startFlag) {
		super(new Encoder(startFlag), new Decoder(startFlag));
	}

	private static class Encoder extends ProtocolEncoderAdapter {
		private final byte startFlag;

		Encoder(byte startFlag) {
			this.startFlag = startFlag;
		}

		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			AbstractMessage am = (AbstractMessage) message;
			// Auto-expand lets bodies larger than the initial 64 spare bytes grow the buffer.
			IoBuffer buf = IoBuffer.allocate(PK_HEAD_LENGTH + 64).setAutoExpand(true);
			buf.put(startFlag);
			buf.putInt(0);// 包长，写完包体后填入
			buf.putInt(0);// 命令字，写完包体后填入
			// The sequence is cut or zero-padded to PK_UUID_LENGTH bytes; a null sequence is sent
			// as all zeros.
			byte[] sequence = new byte[PK_UUID_LENGTH];
			if (null != am.getSequence()) {
				System.arraycopy(am.getSequence(), 0, sequence, 0, Math.min(PK_UUID_LENGTH, am.getSequence().length));
			}
			buf.put(sequence);
			// Only the low 8 bits of the version go on the wire; the decoder reads the value back
			// in the range 0 to 255.
			buf.put((byte) am.getWpcfVersion());

			int command;
			if (am instanceof CommonMessage) {
				CommonMessage m = (CommonMessage) am;
				// Application commands are written as given; the decoder maps any value that isn't
				// a TOK_* constant back to CommonMessage.
				command = m.getCommand();
				buf.put(m.getAppVersion());
				putString(buf, m.getToUserName());
				if (null != m.getBody()) {
					buf.put(m.getBody());
				}
			} else if (am instanceof LoginMessage) {
				LoginMessage m = (LoginMessage) am;
				command = TOK_LOGIN;
				buf.put(m.getLoginType());
				putString(buf, m.getUserName());
				putString(buf, m.getTimestamp());
				putBytes(buf, m.getUserSigh());
				putString(buf, m.getToken());
				putString(buf, m.getExtendedInformation());
			} else if (am instanceof LoginRespMessage) {
				command = TOK_LOGIN_RESP;
				buf.put((byte) ((LoginRespMessage) am).getStatus());
			} else if (am instanceof QuitMessage) {
				command = TOK_QUIT;
				buf.put((byte) ((QuitMessage) am).getReason());
			} else if (am instanceof QuitRespMessage) {
				command = TOK_QUIT_RESP;
			} else if (am instanceof ActiveMessage) {
				command = TOK_ACT;
			} else if (am instanceof ActiveRespMessage) {
				command = TOK_ACT_RESP;
			} else if (am instanceof ForwardMessage) {
				ForwardMessage m = (ForwardMessage) am;
				command = TOK_FORWARD;
				buf.put(m.getAppVersion());
				buf.putInt(m.getOriginalCommand());
				putString(buf, m.getFromUserName());
				putString(buf, m.getToUserName());
				if (null != m.getOriginalBody()) {
					buf.put(m.getOriginalBody());
				}
			} else if (am instanceof ForwardRespMessage) {
				command = TOK_FORWARD_RESP;
				buf.put((byte) ((ForwardRespMessage) am).getStatus());
			} else if (am instanceof RemoveDistMapKeyMessage) {
				RemoveDistMapKeyMessage m = (RemoveDistMapKeyMessage) am;
				command = TOK_REMOVE_DISTMAP_KEY;
				putString(buf, m.getMapName());
				putString(buf, m.getKey());
			} else if (am instanceof RemoveDistMapKeyRespMessage) {
				command = TOK_REMOVE_DISTMAP_KEY_RESP;
				buf.put((byte) ((RemoveDistMapKeyRespMessage) am).getStatus());
			} else {
				throw new IllegalArgumentException("unknown message: " + message);
			}
			// position() is now the whole packet size, header included, so a LoginRespMessage, for
			// example, is PK_HEAD_LENGTH + 1 bytes; offset 1 is just after the start flag.
			buf.putInt(1, buf.position());
			// Offset 5 follows the flag and the 4-byte length.
			buf.putInt(5, command);
			buf.flip();
			out.write(buf);
		}

		/**
		 * Null and empty strings both encode as length 0, and the decoder turns length 0 into
		 * null.
		 */
		private static void putString(IoBuffer buf, String str) throws UnsupportedEncodingException {
			putBytes(buf, null == str ? null : str.getBytes(DEFAULT_CHARSET));
		}

		private static void putBytes(IoBuffer buf, byte[] bytes) {
			if (null == bytes) {
				buf.putUnsignedShort(0);
			} else {
				buf.putUnsignedShort(bytes.length);
				buf.put(bytes);
			}
		}
	}

	/**
	 * 等待完整的包；起始标志或包长不对时抛出异常，由exceptionCaught关闭会话
	 */
	private static class Decoder extends CumulativeProtocolDecoder {
		private final byte startFlag;

		Decoder(byte startFlag) {
			this.startFlag = startFlag;
		}

		/**
		 * Peeks at the flag and length with absolute reads, so an incomplete packet leaves the
		 * position untouched and the accumulated bytes are retried when more data arrives.
		 * Returning true after one packet makes the cumulative decoder call again for any further
		 * packet in the buffer.
		 */
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			// Five bytes are the flag plus the length field, which is enough to know how much to
			// wait for.
			if (in.remaining() < 5) {
				return false;
			}
			int start = in.position();
			if (in.get(start) != startFlag) {
				throw new ProtocolDecoderException("wrong start flag: " + in.get(start));
			}
			int length = in.getInt(start + 1);
			// A length below the header size or above MAX_PACKAGE_SIZE throws
			// ProtocolDecoderException, which closes the session through exceptionCaught.
			if (length < PK_HEAD_LENGTH || length > MAX_PACKAGE_SIZE) {
				throw new ProtocolDecoderException("wrong packet length: " + length);
			}
			if (in.remaining() < length) {
				return false;
			}
			// Skips the flag and length already read; the reads that follow must consume exactly
			// PK_HEAD_LENGTH header bytes for the body slice to line up.
			in.skip(5);
			int command = in.getInt();
			byte[] sequence = new byte[PK_UUID_LENGTH];
			in.get(sequence);
			int wpcfVersion = in.get() & 0xff;
			// The slice holds only this packet's body and moves the position past it, so reads in
			// decodeBody cannot run into the next packet.
			AbstractMessage message = decodeBody(command, in.getSlice(length - PK_HEAD_LENGTH));
			message.setSequence(sequence);
			message.setWpcfVersion(wpcfVersion);
			out.write(message);
			return true;
		}

		/**
		 * The field order mirrors the encoder branch for the same type; changing one side without
		 * the other breaks the wire format.
		 */
		private static AbstractMessage decodeBody(int command, IoBuffer body) throws UnsupportedEncodingException {
			switch (command) {
			case TOK_LOGIN:
				LoginMessage login = new LoginMessage();
				login.setLoginType(body.get());
				login.setUserName(getString(body));
				login.setTimestamp(getString(body));
				login.setUserSigh(getBytes(body));
				login.setToken(getString(body));
				login.setExtendedInformation(getString(body));
				return login;
			case TOK_LOGIN_RESP:
				LoginRespMessage loginResp = new LoginRespMessage();
				loginResp.setStatus(body.get());
				return loginResp;
			case TOK_QUIT:
				QuitMessage quit = new QuitMessage();
				quit.setReason(body.get());
				return quit;
			case TOK_QUIT_RESP:
				return new QuitRespMessage();
			case TOK_ACT:
				return new ActiveMessage();
			case TOK_ACT_RESP:
				return new ActiveRespMessage();
			case TOK_FORWARD:
				ForwardMessage forward = new ForwardMessage();
				forward.setAppVersion(body.get());
				forward.setOriginalCommand(body.getInt());
				forward.setFromUserName(getString(body));
				forward.setToUserName(getString(body));
				forward.setOriginalBody(getRest(body));
				return forward;
			case TOK_FORWARD_RESP:
				ForwardRespMessage forwardResp = new ForwardRespMessage();
				forwardResp.setStatus(body.get());
				return forwardResp;
			case TOK_REMOVE_DISTMAP_KEY:
				RemoveDistMapKeyMessage remove = new RemoveDistMapKeyMessage();
				remove.setMapName(getString(body));
				remove.setKey(getString(body));
				return remove;
			case TOK_REMOVE_DISTMAP_KEY_RESP:
				RemoveDistMapKeyRespMessage removeResp = new RemoveDistMapKeyRespMessage();
				removeResp.setStatus(body.get());
				return removeResp;
			// Any other command, including negative responses, is read as a CommonMessage with an
			// app version, a target user name and the rest as the body.
			default:
				CommonMessage common = new CommonMessage();
				common.setCommand(command);
				common.setAppVersion(body.get());
				common.setToUserName(getString(body));
				common.setBody(getRest(body));
				return common;
			}
		}

		private static byte[] getBytes(IoBuffer buf) {
			int length = buf.getUnsignedShort();
			if (0 == length) {
				return null;
			}
			byte[] bytes = new byte[length];
			buf.get(bytes);
			return bytes;
		}

		private static String getString(IoBuffer buf) throws UnsupportedEncodingException {
			byte[] bytes = getBytes(buf);
			return null == bytes ? null : new String(bytes, DEFAULT_CHARSET);
		}

		/**
		 * Takes whatever is left in the slice, possibly an empty array, so trailing bodies need no
		 * length prefix.
		 */
		private static byte[] getRest(IoBuffer buf) {
			byte[] bytes = new byte[buf.remaining()];
			buf.get(bytes);
			return bytes;
		}
	}
}
