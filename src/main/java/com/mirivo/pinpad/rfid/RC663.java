package com.mirivo.pinpad.rfid;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;

public class RC663 extends RFID {

	private static final int TIMEOUT_MS = 1000;

	private static final int HEADER_LENGTH = 4;

	private static final int BUFFER_SIZE = 0x100;

	public static final int CHANNEL_MAIN = 0x00;
	public static final int CHANNEL_ISO1443A = 0x01;
	public static final int CHANNEL_ISO1443B = 0x02;
	public static final int CHANNEL_ISO15693 = 0x3;
	public static final int CHANNEL_FELICA = 0x4;
	public static final int CHANNEL_STSRI = 0x5;

	private static final int CMD_DISABLE = 0x01;
	private static final int CMD_TRANSMIT = 0x02;
	private static final int CMD_RESUME = 0x03;
	private static final int CMD_ENABLE = 0x10;

	private static final int FLAG_CARD_EVENT = 0x80;

	public interface CardListener {

		public void onCardDetect(ContactlessCard card);
	}

	private int channelMask;
	private byte[] buffer;
	private int receivedLength;

	private CardListener cardListener;

	/**
	 * Creates RFID and enables specified kind of cards.
	 * 
	 * @param channelMask
	 *            the mask of the card channels to enable.
	 */
	public RC663(Pinpad pinpad, int channelMask) {
		super(pinpad);

		this.channelMask = channelMask;
		buffer = new byte[BUFFER_SIZE + 4];
	}

	/**
	 * Creates RFID and enables all kinds of cards.
	 */
	public RC663(Pinpad pinpad) {
		this(pinpad, -1);
	}

	private int getPacketLength() {
		int len = 0;

		if (receivedLength >= HEADER_LENGTH) {
			// Packet header is 4 bytes: byte 0 holds flags, byte 1 the channel or status, and
			// bytes 2-3 a big-endian payload length. A header of 00 00 01 02 needs 4 + 258 = 262
			// bytes before the packet counts as complete.
			len = HEADER_LENGTH + (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));

			if (receivedLength >= len) {
				return len;
			}
		}

		return 0;
	}

	/**
	 * Copies packet payload without the 4 bytes header to a new array.
	 * 
	 * @param eraseFromBuffer
	 *            Removes the packet from the internal buffer.
	 */
	private byte[] extractPacket(boolean eraseFromBuffer) {
		int packetLength = getPacketLength();
		byte[] packet = null;

		int len = packetLength - HEADER_LENGTH;
		if (len >= 0) {
			packet = new byte[len];
			System.arraycopy(buffer, HEADER_LENGTH, packet, 0, packet.length);

			if (eraseFromBuffer) {
				receivedLength -= packetLength;
				System.arraycopy(buffer, packetLength, buffer, 0, receivedLength);
			}
		}

		return packet;
	}

	private void dispatchCardEvent() {
		// Only a complete packet with the card-event flag in byte 0 is consumed here. Any other
		// complete packet stays in the buffer for readPacket.
		if (getPacketLength() > 0 && (buffer[0] & FLAG_CARD_EVENT) != 0) {
			final int channel = (buffer[1] & 0xFF);
			final byte[] cardData = extractPacket(true);

			// Card setup runs on its own thread because it sends frames and waits for replies
			// through readPacket. That wait polls the buffer, which must be filled by further
			// onDataReceived calls, and those cannot run while this call still holds the buffer
			// lock.
			new Thread(new Runnable() {
				public void run() {
					ContactlessCard card = createCard(channel, cardData);

					if (card != null) {
						notifyCardDetect(card);
					} else {
						try {
							// A card that could not be built is dropped, and the reader is told to
							// resume.
							resume();
						} catch (Exception e) {
							// Only I/O errors are ignored here.
							if (!(e instanceof IOException)) {
								throw sneakyThrow(e);
							}
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDataReceived(byte[] data, int len) {
		synchronized (buffer) {
			// Bytes beyond free space in the buffer are dropped, so a packet larger than the
			// buffer never completes. The buffer holds 0x100 + 4 = 260 bytes, so the largest
			// packet carries a 256-byte payload.
			int copyLen = Math.min(len, buffer.length - receivedLength);
			System.arraycopy(data, 0, buffer, receivedLength, copyLen);
			receivedLength += copyLen;

			dispatchCardEvent();
		}
	}

	private void notifyCardDetect(ContactlessCard card) {
		CardListener cl = this.cardListener;
		if (cl != null) {
			cl.onCardDetect(card);
		}
	}

	private byte[] readPacket() {
		try {
			long timeout = System.currentTimeMillis() + TIMEOUT_MS;
			int status = 0;
			byte[] reply = null;

			for (;;) {
				if (getLastError() != null) {
					throw new IOException(getLastError());
				}

				synchronized (buffer) {
					if (getPacketLength() > 0) {
						// In a reply, byte 1 carries the status, and the status is thrown as its
						// negation. A status byte of 0xFA is -6 as a signed byte and becomes
						// status 6; zero means success.
						status = -buffer[1];
						reply = extractPacket(true);
						// A card event that came behind the reply is now at the head: dispatch it, so
						// that the next command does not take it as its reply.
						dispatchCardEvent();
						break;
					}
				}

				if (timeout < System.currentTimeMillis()) {
					throw new IOException("Read packet timeout");
				}

				// Interrupts are swallowed so the wait still ends on a reply or on the timeout.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			if (status != 0) {
				throw new RFIDException(status);
			}

			return reply;
		} catch (Throwable t) {
			// Passes checked exceptions on to the caller unchanged.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Synchronized so that a write and the reply read that follows it are never interleaved with
	 * another command.
	 */
	private synchronized byte[] transceive(byte[] data) {
		writeBlock(data, 0, data.length);
		return readPacket();
	}

	private synchronized byte[] sendFrame(int channel, int cmd, byte[] data) {
		byte[] frame = new byte[HEADER_LENGTH + data.length];
		frame[0] = (byte) channel;
		frame[1] = (byte) cmd;
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;

		System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
		return transceive(frame);
	}

	private byte[] sendCommand(int channel, int cmd) {
		return sendFrame(channel, cmd, new byte[] {});
	}

	/**
	 * Sends a frame to card's channel.
	 * 
	 * @param channel
	 *            the channel where the command should be sent to.
	 * @param data
	 *            the frame data.
	 * 
	 * @return the response data.
	 * @throws RFIDException
	 */
	public byte[] transmitCard(int channel, byte[] data) throws RFIDException {
		byte[] resp = sendFrame(channel, CMD_TRANSMIT, data);

		switch (channel) {
		case CHANNEL_FELICA: {
			// A FeliCa reply shorter than 9 bytes is rejected. Otherwise its first byte is
			// stripped before the reply is returned.
			if (resp.length < 9) {
				// Invalid felica response.
				throw new RFIDException(-6);
			}

			byte[] ret = new byte[resp.length - 1];
			System.arraycopy(resp, 1, ret, 0, ret.length);
			resp = ret;
			break;
		}
		}

		return resp;
	}

	public byte[] transmitCard(int channel, byte[] data, int length) throws RFIDException {
		byte[] buf = new byte[length];
		System.arraycopy(data, 0, buf, 0, length);

		return transmitCard(channel, buf);
	}

	private ContactlessCard createCard(int channel, byte[] data) {
		ContactlessCard card = null;
		int pos = 0;
		boolean success = false;

		try {
			switch (channel) {
			case CHANNEL_ISO1443A: {
				card = new ISO14443Card(this);
				card.channel = channel;
				// The ISO 14443A event payload is two bytes of ATQA (big-endian), one byte of SAK,
				// and then the UID. With 7 payload bytes the UID is 4 bytes.
				card.atqa = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
				card.sak = (short) (data[pos++] & 0xFF);
				card.uid = new byte[data.length - pos];
				System.arraycopy(data, pos, card.uid, 0, card.uid.length);

				success = card.initialize();
				break;
			}

			case CHANNEL_ISO1443B: {
				break;
			}

			case CHANNEL_ISO15693: {
				card = new ISO15693Card(this);
				card.channel = channel;
				card.type = 8;
				// Byte 1 is DSFID and the UID starts at byte 2. The value of byte 0 is not used.
				card.dsfid = data[1];
				card.uid = new byte[data.length - 2];
				System.arraycopy(data, 2, card.uid, 0, card.uid.length);

				success = card.initialize();
				break;
			}

			case CHANNEL_FELICA: {
				card = new FeliCaCard(this);
				card.channel = channel;
				card.type = 11;
				card.uid = new byte[8];

				System.arraycopy(data, 2, card.uid, 0, card.uid.length);

				success = card.initialize();
				break;
			}

			case CHANNEL_STSRI: {
				card = new STSRICard(this);
				card.channel = channel;
				card.type = 12;
				card.uid = new byte[8];

				System.arraycopy(data, pos, card.uid, 0, card.uid.length);

				success = card.initialize();
				break;
			}
			}

		} catch (Exception e) {
			// Only I/O errors mean the card could not be initialized.
			if (!(e instanceof IOException)) {
				throw sneakyThrow(e);
			}
			success = false;
		}

		if (success) {
			return card;
		}

		return null;
	}

	/**
	 * Sets default card listener.
	 * 
	 * @param listener
	 *            the card listener.
	 */
	public void setCardListener(CardListener listener) {
		this.cardListener = listener;
	}

	/**
	 * Initialize and enable card reader.
	 * 
	 * @throws IOException
	 *             if error occurs.
	 */
	public void enable() {
		byte[] data = new byte[4];
		// The channel mask is sent as 16 bits, big-endian. The default mask of -1 becomes FF FF,
		// which enables every channel.
		data[0] = (byte) (channelMask >> 8);
		data[1] = (byte) channelMask;
		data[2] = (byte) 0;
		// Sets the card-event flag, which dispatchCardEvent checks in byte 0 of incoming packets.
		data[3] = (byte) (FLAG_CARD_EVENT | 0x48);

		sendFrame(CHANNEL_MAIN, CMD_ENABLE, data);
	}

	/**
	 * Disable card reader.
	 * 
	 * @throws IOException
	 *             if error occurs.
	 */
	public void disable() {
		sendCommand(CHANNEL_MAIN, CMD_DISABLE);
	}

	/**
	 * Resume card reader.
	 * 
	 * @throws IOException
	 *             if error occurs.
	 */
	public void resume() {
		sendCommand(CHANNEL_MAIN, CMD_RESUME);
	}

	// Throws any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
