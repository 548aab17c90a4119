/*
 * Turns SAParam field sets into length-prefixed, CRC-checked binary frames and exchanges them with
 * a device, using single ACK, NAK and EOT bytes as replies. Sets that fit are sent as one STX
 * frame built by makePacket; larger ones are cut by makePacketWithSOH into SOH frames carrying a
 * fixed header table, and sendSA writes each frame and waits for its ACK before sending the next.
 * receiveSA reads STX frames directly and joins SOH frames until one with packet number 0,
 * answering CRC failures with NAK. The error field is shared state: most methods overwrite it, and
 * close and sendEOT decide on its last value. The expected order is init, open, any exchanges,
 * sendEOT, then close; cancel or notification stop a running exchange until the next init.
 */
package ru.galtatra.protocol.sa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.DeviceNotification;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.CrcHelper;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Обеспечивает функции чтения и записи пакета
 * <p>
 * Чтение:
 * <ul>
 * <li>- поиск нулевого STX
 * <li>- ожидаение длины</li>
 * <li>- вычитывание тела пакета</li>
 * <li>- расчёт контрольной суммы</li>
 * <li>- преобразование тела пакета</li>
 * <li>- преобразование тлвпакета</li>
 * </ul>
 * </p>
 * <p>
 * Запись:
 * <ul>
 * <li>- проверка значений</li>
 * <li>- расчёт длины (кроме STX и контрольной суммы)</li>
 * <li>- длина в начало</li>
 * <li>- преобразование в TLV</li>
 * <li>- расчёт контрольной суммы</li>
 * <li>- добавление контрольной суммы</li>
 * </ul>
 * </p>
 */
public class SADecoder implements INotification {

	/**
	 * Link control bytes. STX starts a frame from makePacket and SOH one from makePacketWithSOH;
	 * ACK, NAK and EOT are written and read alone as replies.
	 */
	public static final byte SOH = 0x01;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ENQ = 0x05;
	public static final byte ACK = 0x06;
	public static final byte DLE = 0x10;
	public static final byte NAK = 0x15;
	
	public static final String SAVersion = "2";

	/**
	 * Operation ids compared against the SAF_OPER_ID field by isWaitPacket and isCashierRequest.
	 */
	private static final Integer WAIT_PACKET = SAOperation.SAO_WAIT.getValue();
	private static final Integer CASHIER_REQUEST = SAOperation.SAO_FORCED_REQUEST.getValue();

	/**
	 * Frame offsets: byte 0 holds STX or SOH, byte LL the low and byte LH the high byte of the
	 * body length, so the body starts at HEAD_SIZE, which is 3.
	 */
	private static final int LL = 1;
	private static final int LH = 2;
	
	private static final int HEAD_SIZE = LH + LL;
	/**
	 * HEADER_SIZE is the byte count of the header table that follows the length in each SOH frame.
	 */
	private static final int LEN_SIZE = 2;
	private static final int CRC_SIZE = 2;
	private static final int HEADER_SIZE = 10;
	

	/**
	 * NAK_COUNT is the number of read attempts receiveSA allows when frames fail the CRC;
	 * ACK_COUNT caps the writes of one frame in sendSA and is the ACK count sendEOT uses when
	 * triple ACK is set.
	 */
	private static final int NAK_COUNT = 3;
	private static final int ACK_COUNT = 3;

	private static Log logger = Log.getInstance();
	/** Байт подтверждения */
	private final byte[] ack = { ACK };
	/** Байт отрицания */
	private final byte[] nak = { NAK };
	/** Байт окончание сессии */
	private final byte[] eot = { EOT };


	/**
	 * Last outcome of any exchange. Most methods write it, and close, sendEOT and getError read it
	 * back, so a call's result can depend on the call before it.
	 */
	private  DecodeStates error = DecodeStates.OK;
	private IDevice device;
	private DeviceParameters parameters;
	private String errorDescription;
	private CustomCommand customCommand;
	public  String name;

	/**
	 * Set by cancel and notification and cleared only by init; the read and ACK-wait loops poll it
	 * on each pass.
	 */
	private	AtomicBoolean isCancel = new AtomicBoolean(false);
	/**
	 * While true, sendACK writes nothing and returns DATA_ERROR. receiveSA clears it when a custom
	 * command arrives, or a caller can clear it through setWaitCustomCommand.
	 */
	private	boolean waitCustomCommand = true;
	private DeviceNotification deviceNotification;
	long sysTime = 0L;
	/**
	 * @param device устройство
	 * @param parameters Параметры устройства
	 */
	public SADecoder(IDevice device, DeviceParameters parameters,String name) {
		// Both null checks feed one message, so when both arguments are null the text names both.
		if (device == null || parameters == null)
			throw new NullPointerException(
					(device != null ? "" : "Device is null") + (parameters != null ? "" : "Parameters is null"));
		this.device = device;
		this.parameters = parameters;
		deviceNotification = new DeviceNotification();
		
		// name stays null when none is passed, and the EOT log line then prints null.
		if(name != null){
			logger.d("SADecoder " + name );
			this.name = name;
		}
	}

	/**
	 * Only raises the flag; a running receiveSA or sendSA sees it on its next loop pass and ends,
	 * reporting CANCEL or DEVICE_ERROR from getErrorIfCancel.
	 */
	public void cancel(){
		isCancel.set(true);
	}

	
	/**
	 * Закрывает устройство
	 */
	public boolean close() {
		// An initialised IP device is closed here. Other links are closed here only after a
		// DEVICE_ERROR or ACK_ERROR whose device error is a device, write, read or timeout
		// failure.
		deviceNotification.unsubscribe();
		if (device.isInit()){
			if ( parameters.getConnection() == DeviceParameters.Connection.IP  )
				return device.close();
			else if (error ==  DecodeStates.DEVICE_ERROR || error == DecodeStates.ACK_ERROR){
				switch( device.getError() ){
				case DEVICE_ERR: 
				case ERR_WRITE: 
				case ERR_READ: 
				case TIMEOUT: return device.close();
				default:
				}
			}
		}
		// Every other case ends here: off Android a non-BT link is not closed and true is
		// returned, while on Android or over BT the device is closed.
		if ( Utils.getOSType() != Utils.OSType.ANDROID && parameters.getConnection() != DeviceParameters.Connection.BT ) return true;
		else return device.close();
	}

	/**
	 * Needs a handler from setCustomCommand and a SAF_CMD_MODE2 value, otherwise FIELD_ERROR.
	 * Modes 16, 17, 18 and 50, the same set isCustomCommandExecute checks, run the handler and
	 * send its result through sendSA with an ACK wait; any other mode returns OK without sending
	 * anything.
	 */
	public DecodeStates executeCustomCommand(SAParam saParam) {
		if ( customCommand == null || saParam == null || saParam.isEmpty(SAParam.ID.SAF_CMD_MODE2) ) {
			error = DecodeStates.FIELD_ERROR;
		}else{
			String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
			if(!isCancelled())
				switch (cmdMode) {
			case "16":
			case "17":
			case "18":
			case "50":
				error = sendSA(customCommand.execute(saParam));
				break;
			default:
				error = DecodeStates.OK;
			}
			else
				error = getErrorIfCancel();
		}
		
		return error;
	}

	/**
	 * A cancel is reported as CANCEL while the device is still initialised and open, and as
	 * DEVICE_ERROR once it is not.
	 */
	private DecodeStates getErrorIfCancel() {
		DecodeStates error = this.error;
		if( device.isInit() && device.isOpen() )
			error = DecodeStates.CANCEL;
		else
			error = DecodeStates.DEVICE_ERROR;
		return error;
	}

	/**
	 * @return ошибку устройства
	 */
	public IDevice.ErrorNetwork getDeviceError() {
		return device.getError();
	}
	
	public String getDeviceErrorDescription() {
		return device.getErrorDescription();
	}

	public String getDeviceName(){
		return device.getName();
	}
		/**
	 * @return ошибку декодера
	 */
	public  DecodeStates getError() {
		return error;
	}

	/**
	 * @return описание ошибки декодера
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * Инциализация порта
	 */
	public boolean init() {
		// A cancel of an earlier exchange ends here.
		isCancel.set(false);
		return device.init(parameters);
	}

	public boolean isCancelled(){
		return isCancel.get();
	}
	
/**
 * True only for a command whose SAF_OPER_ID equals the forced-request operation id.
 */
public boolean isCashierRequest( final SAParam saParam){
	return ( saParam != null && isCommand(saParam) && CASHIER_REQUEST.equals(saParam.getInteger(SAParam.ID.SAF_OPER_ID)) );
}	
	
	/**
	 * Any set with a SAF_OPER_ID field counts as a command; isCashierRequest, isCustomCommand and
	 * isWaitPacket build on this check.
	 */
	public boolean isCommand( final SAParam saParam){
		return ( saParam != null && ! saParam.isEmpty(SAParam.ID.SAF_OPER_ID));
	}


/**
 * Compares the id as text with "63"; receiveSA uses this to lift the ACK block.
 */
public boolean isCustomCommand( final SAParam saParam){
	return ( saParam != null && isCommand(saParam) && "63".equals(saParam.getString(SAParam.ID.SAF_OPER_ID)));
}


/**
 * Mirrors the mode list in executeCustomCommand; a missing or empty mode gives false.
 */
public boolean isCustomCommandExecute( final SAParam saParam){
	if ( saParam == null) return false;
	String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
	if ( cmdMode == null || cmdMode.isEmpty()) return false;
	return ( cmdMode.equals("16") || cmdMode.equals("17") || cmdMode.equals("18") || cmdMode.equals("50"));
}

public boolean isWaitPacket( final SAParam saParam){
	return ( saParam != null && isCommand(saParam) && WAIT_PACKET.equals(saParam.getInteger(SAParam.ID.SAF_OPER_ID)));
}
	/**
	 * Создает пакет обмена из параметров обмена
	 * 
	 * @param saParam параметры обмена
	 * @return null если произошла ошибка
	 */
	public byte[] makePacket(SAParam saParam) {
		if (  saParam == null || saParam.isEmpty() )
			error = DecodeStates.DATA_ERROR;
		else {
			byte[] data;
			// The buffer and the length field both come from getSize, which must equal the sum
			// over present fields of 3 plus the value length. Example: one 4-byte field gives size
			// 7 and a 12-byte frame: STX, 07 00, tag, 04 00, four value bytes, two CRC bytes.
			int saLength = saParam.getSize();
			data = new byte[saLength + HEAD_SIZE + CRC_SIZE];
			int offset = 0; // Смещение от начала
			// Вычисляем длину тела
			data[offset++] = STX;
			// Length goes low byte first, and only its low 16 bits are kept.
			data[offset++] = (byte) (saLength &0xFF);
			data[offset++] = (byte) (saLength>>8 &0xFF);

			byte[] b;
			// Fields go out in enum declaration order, each as one id byte, a two-byte low-first
			// length and the value; fields whose bytes are null are skipped.
			for ( SAParam.ID id : SAParam.ID.values()) {
				b = saParam.getBytes(id);
				if (b != null) {
					int len = b.length;
					// An empty value, or one over 0xFFFF that the two-byte length cannot express,
					// refuses the whole packet with DATA_LEN_ERROR.
					if (len <= 0 || len > 0xFFFF) {
						error = DecodeStates.DATA_LEN_ERROR;
						return null;
					}
					// Only the low byte of the id value is written.
					data[offset++] = (byte)(id.getValue() & 0xFF );
					data[offset++] = (byte)(len & 0xFF);
					data[offset++] = (byte)(len >> 8 & 0xFF);
					System.arraycopy(b, 0, data, offset, len);
					offset += len;
				}
			}
			// The CRC covers STX, the length and all TLVs, and its two bytes are stored in the
			// order GetCrc16Msb returns them; receiveSA checks incoming frames the same way.
			byte[] calcCRC =CrcHelper.GetCrc16Msb(data, 0, offset);
			data[offset++] =  calcCRC[0];
			data[offset++] =  calcCRC[1];
			return data;
		}
		return null;
	}
	
	
	/**
	 * Splits a set into SOH frames of at most 0xFFFF bytes each and returns them in send order;
	 * sendSA uses this when getSize exceeds 0xFFFF.
	 */
	public byte[][] makePacketWithSOH(SAParam saParam) {
		
		Map<Integer, byte[]> tempForLargeFile = new HashMap<>();		
		List<byte[]> data = new ArrayList<>();
		if (  saParam == null || saParam.isEmpty() ){
			error = DecodeStates.DATA_ERROR;
			return null;
		}
		
		// Each frame is assembled in a 0xFFFF-byte buffer and trimmed at the end; the two length
		// bytes are skipped now and filled once the frame content is complete.
		byte[] temp = new byte[0xFFFF];
		int offset = 0; // Смещение от начала
		// Вычисляем длину тела
		temp[offset++] = SOH;
		
		
		offset += LEN_SIZE;
		
		// Header table written after the length of every frame; the last frame's table differs
		// only in its final byte and is copied over this one below.
		byte[] HeaderByte = new byte[]{8, 0, 1, 1, 0, 50, 2, 1, 0, 49};
		
		System.arraycopy( HeaderByte, 0, temp, offset, HeaderByte.length);
		offset += HEADER_SIZE;
		
		byte[] b;
		
		// Fields that fit are written in enum order as in makePacket; oversized ones wait in
		// tempForLargeFile, keyed by id value.
		for ( SAParam.ID id : SAParam.ID.values()) {
			b = saParam.getBytes(id);
			if (b != null) {
				int len = b.length;
				if (len <= 0) {
					error = DecodeStates.DATA_LEN_ERROR;
					return null;
				}else if(len > 0xFFFF || len >= temp.length - offset - 3 - 3) {
					// A value longer than a 2-byte length can express, or one that no longer fits
					// in this frame, cannot be one TLV here. It is deferred and split across frames
					// after all ordinary fields are written.
					tempForLargeFile.put(id.getValue(), b);
					continue;
				}
					
				temp[offset++] = (byte)(id.getValue() & 0xFF );
				temp[offset++] = (byte)(len & 0xFF);
				temp[offset++] = (byte)(len >> 8 & 0xFF);
				System.arraycopy(b, 0, temp, offset, len);
				offset += len;
			}
		}
		
		if(tempForLargeFile != null && !tempForLargeFile.isEmpty()) {
			// Deferred values are placed in HashMap key order, not enum order; iterating over a
			// copy of the keys lets entries be removed inside the loop.
			for(int largeId : new ArrayList<>(tempForLargeFile.keySet())) {
				// Six bytes are held back from the free space. Example: with no ordinary fields,
				// offset is 13 after the head and table, so freeSize is 65535 - 13 - 6 = 65516.
				int freeSize = temp.length - offset - 3 - 3;
				if(freeSize <= 0) {
					break;
				}else {
					byte[] buff = tempForLargeFile.get(largeId);
					if(buff != null) {
						// A value shorter than freeSize fits whole and leaves the map. A longer
						// one has its first freeSize - 1 bytes written as a TLV under the same id,
						// the rest goes back into the map and the frame is closed; for example a
						// 100000-byte value with freeSize 65516 sends 65515 bytes and keeps 34485.
						if(buff.length < freeSize) {
							temp[offset++] = (byte)(SAParam.ID.valueOf(largeId).getValue() & 0xFF );
							temp[offset++] = (byte)(buff.length & 0xFF);
							temp[offset++] = (byte)(buff.length >> 8 & 0xFF);
							System.arraycopy(buff, 0, temp, offset, buff.length);
							tempForLargeFile.remove(largeId);
							offset += buff.length;
						}else {
							temp[offset++] = (byte)(SAParam.ID.valueOf(largeId).getValue() & 0xFF );
							temp[offset++] = (byte)((freeSize -1) & 0xFF);
							temp[offset++] = (byte)((freeSize -1) >> 8 & 0xFF);
							System.arraycopy(buff, 0, temp, offset,  freeSize -1);
							
							int remainingSize = buff.length - (freeSize - 1);
							byte[] newArray = new byte[remainingSize];
		                    System.arraycopy(buff, freeSize - 1, newArray, 0, remainingSize);
		                    tempForLargeFile.put(largeId, newArray);
		                    
							offset += ( freeSize -1);
							break;
						}
					}
				}
			}
		}
		
		// When no deferred data is left, the header table is overwritten in place at HEAD_SIZE, so
		// this frame carries the last-frame header. This comes before the CRC, which covers it.
		if(tempForLargeFile.isEmpty()) {
			byte[] endPacketHeaderByte = new byte[]{8, 0, 1, 1, 0, 50, 2, 1, 0, 48};
			System.arraycopy( endPacketHeaderByte, 0, temp, HEAD_SIZE, endPacketHeaderByte.length);
		}
		
		// The length counts everything after the three-byte head up to the CRC, header table
		// included; a full frame with offset 65531 gets 65528, written as F8 FF.
		temp[LL] = (byte)((offset - HEAD_SIZE) & 0xFF);
		temp[LH] = (byte)((offset -HEAD_SIZE) >> 8 & 0xFF);
		byte[] calcCRC =CrcHelper.GetCrc16Msb(temp, 0, offset);
		temp[offset++] =  calcCRC[0];
		temp[offset++] =  calcCRC[1];
		
		// Copies only the used bytes, CRC included.
		byte[] frame = new byte[offset];
        System.arraycopy(temp, 0, frame, 0, offset);
		data.add(frame);
		
		// Each continuation frame repeats the SOH head and header table and drains the map the
		// same way, until one frame empties it and receives the last-frame table.
		if(!tempForLargeFile.isEmpty()){
			
			do {
				// Continuation frames are built in a 0xFFFF-byte buffer too, so each fits its 2-byte
				// length and every chunk stays under 0xFFFF bytes.
				temp = new byte[0xFFFF];
				
				offset = 0;
				temp[offset++] = SOH;
		
				offset += LEN_SIZE;
				System.arraycopy( HeaderByte, 0, temp, offset, HeaderByte.length);
				offset += HEADER_SIZE;
				
				for(int largeId : new ArrayList<>(tempForLargeFile.keySet())) {
					int freeSize = temp.length - offset - 3 - 3;
					if(freeSize <= 0) {
						break;
					}else {
						byte[] buff = tempForLargeFile.get(largeId);
						if(buff == null) {
							continue;
						}else if(buff.length < freeSize) {
							temp[offset++] = (byte)(SAParam.ID.valueOf(largeId).getValue() & 0xFF );
							temp[offset++] = (byte)(buff.length & 0xFF);
							temp[offset++] = (byte)(buff.length >> 8 & 0xFF);
							
							System.arraycopy(buff, 0, temp, offset, buff.length);
							tempForLargeFile.remove(largeId);
							offset += buff.length;
						}else {
							temp[offset++] = (byte)(SAParam.ID.valueOf(largeId).getValue() & 0xFF );
							temp[offset++] = (byte)((freeSize -1) & 0xFF);
							temp[offset++] = (byte)((freeSize -1) >> 8 & 0xFF);
							System.arraycopy(buff, 0, temp, offset,  freeSize -1);
							
							
							int remainingSize = buff.length - (freeSize - 1);	
							byte[] newArray = new byte[remainingSize];
		                    System.arraycopy(buff, freeSize - 1, newArray, 0, remainingSize);
		                    tempForLargeFile.put(largeId, newArray);
		                    
							offset += ( freeSize -1);
							break;
						}
					}
				}
				
				if(tempForLargeFile.isEmpty()) {
					byte[] endPacketHeaderByte = new byte[]{8, 0, 1, 1,  0, 50, 2, 1, 0, 48};
					System.arraycopy( endPacketHeaderByte, 0, temp, HEAD_SIZE, endPacketHeaderByte.length);
				}
				temp[LL] = (byte)((offset - HEAD_SIZE) & 0xFF);
				temp[LH] = (byte)((offset -HEAD_SIZE) >> 8 & 0xFF);
				calcCRC =CrcHelper.GetCrc16Msb(temp, 0, offset);
				temp[offset++] =  calcCRC[0];
				temp[offset++] =  calcCRC[1];
				
				// Both branches add the frame; the last one leaves through the break.
				if(tempForLargeFile.isEmpty()) {
					frame = new byte[offset];
			        System.arraycopy(temp, 0, frame, 0, offset);
					data.add(frame);
					break;
				}
				
				frame = new byte[offset];
		        System.arraycopy(temp, 0, frame, 0, offset);
				data.add(frame);
			} while(!tempForLargeFile.isEmpty());
		
		}
		
		// Frames come out in the order they must be sent and acknowledged.
		return data.toArray(new byte[0][]);
	}
	/**
	 * A successful open resets error to OK and subscribes this decoder, so a later notification
	 * cancels and closes; a failure sets DEVICE_ERROR.
	 */
	public boolean open() {
		boolean result = device.open(); 
		if (result){
			deviceNotification.subscribe(this);
			error = DecodeStates.OK;
		}else
			error =  DecodeStates.DEVICE_ERROR;
		return result;
	}

	/**
	 * Ожидает входящий пакет
	 * 
	 * @param saParam - Стуктура параметров обмена
	 * @return код ошибки
	 */
	public DecodeStates receiveSA(final SAParam saParam) {
		if ( saParam != null ){
			byte[] saPacket = null;
			byte[] cache = null;
			byte[] head = { (byte) 0 };
			byte[] length = { (byte) 0, (byte) 0 };

			// getWaitPacket is in seconds; every wait for a frame, and each restart after an SOH
			// frame is acknowledged, lasts this long.
			int timeout = parameters.getWaitPacket() * 1000;
			// Counts attempts: each CRC failure spends one and sends NAK, so the third bad frame
			// ends the call with CRC_ERROR after its NAK.
			int repeated =  NAK_COUNT;

			main_loop:	
				while (repeated > 0) {
					long to = System.currentTimeMillis() + timeout;
						do {
							// The labelled block is one read attempt; a CRC failure leaves it
							// early, and the checks after it choose between NAK retry, TIMEOUT and
							// cancel.
							parse_block:
							if ( to > System.currentTimeMillis() && !isCancelled() ) {
								// A short read with a TIMEOUT device error just polls again until
								// the deadline; any other device error ends with DEVICE_ERROR.
								if (device.read(head) != head.length) {
									if ( device.getError() != IDevice.ErrorNetwork.TIMEOUT ) {
										error = DecodeStates.DEVICE_ERROR;
										break main_loop;
									}
									continue;
								}
								// Bytes other than STX or SOH are skipped while hunting for a
								// frame start, except EOT, which ends the call with ERR_EOT.
								if (head[0] != STX  && head[0] != SOH ) {
									if (head[0] == EOT) {
										error = DecodeStates.ERR_EOT;
										break main_loop;
									}
									continue;
								}
								if (device.read(length) != length.length) {
									if ( device.getError() != IDevice.ErrorNetwork.TIMEOUT ) {
										error = DecodeStates.DEVICE_ERROR;
										break main_loop;
									}
									continue;
								}
								// The frame holds head, body and CRC; for example a body of 7
								// gives a 12-byte frame. Anything over 0xFFFF is refused.
								int bodySize = Utils.binToInt(length, 0, LEN_SIZE );
								if ( HEAD_SIZE + CRC_SIZE + bodySize > 0xFFFF ) {
									error = DecodeStates.DATA_LEN_ERROR;
									break main_loop;
								}
								saPacket = new byte[HEAD_SIZE + CRC_SIZE + bodySize];
								int offset = 0;
								saPacket[offset++] = head[0];
								saPacket[offset++] = length[0];
								saPacket[offset++] = length[1];
								
								// Reads until the frame is full, asking each time only for the
								// bytes still missing.
								do {
									byte[] buffer = new byte[saPacket.length - offset];
									int readLen = device.read(buffer);
									if ( readLen > 0 ){
										System.arraycopy(buffer, 0, saPacket, offset, readLen);
										offset += readLen;
										if (offset != saPacket.length){
											continue;
										}
										
										byte[] packetCRC = Arrays.copyOfRange(saPacket, saPacket.length-CRC_SIZE, saPacket.length );
										// The CRC is recomputed over head and body only, leaving
										// out the two trailing bytes it is compared with.
										byte[] calcCRC = CrcHelper.GetCrc16Msb(saPacket, 0, bodySize + HEAD_SIZE);
										if ( calcCRC == null || ! Arrays.equals(calcCRC, packetCRC)) {
											error = DecodeStates.CRC_ERROR;
											break parse_block;
										}
										// Преобразуем в параметры
										
										error = DecodeStates.OK;
										try { 
											// An STX frame is a whole set, so its body is parsed
											// straight into saParam.
											if ( head[0] == STX ){
												saParam.init(saPacket, HEAD_SIZE, bodySize);
												error = DecodeStates.OK;
												
												// После получения команды 63 разрешаем отправку ACK
												
												if ( waitCustomCommand && isCustomCommand(saParam))
													setWaitCustomCommand( false );
												
												break main_loop;
											}
											if ( head[0] != SOH )
												continue;
											// An SOH body begins with its own two-byte header
											// length, then the header fields, then the data bytes
											// appended to cache.
											int headerLength = Utils.binToInt(saPacket, HEAD_SIZE , LEN_SIZE );
											SAParam header = new SAParam();
											header.init(saPacket, HEAD_SIZE + LEN_SIZE, headerLength);
											String versionNum = header.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT);
											// The version must parse to 1 or 2; a non-numeric
											// value throws and ends with PACKET_ERROR through the
											// catch.
											if (versionNum == null || versionNum.isEmpty() || Integer.parseInt(versionNum) != 1 && Integer.parseInt(versionNum) != 2) {
												error = DecodeStates.PACKET_ERROR;
												break main_loop;
											}
											if(error == DecodeStates.OK) {
												String packetNum = header.getString(SAParam.ID.SAF_02_NOT_USED); 
												if (packetNum == null || packetNum.isEmpty()) {
													error = DecodeStates.PACKET_ERROR;
													break main_loop;
												}else {
													int headerSize = HEAD_SIZE + LEN_SIZE+headerLength;
													
													int dataSize =  saPacket.length-headerSize-CRC_SIZE;
													// cache lives across the frames of this call, so
													// data from several SOH frames is joined in arrival
													// order.
													if (cache == null) {
														cache = new byte[dataSize];
														System.arraycopy(saPacket, headerSize, cache, 0, dataSize);
													}else {
														byte[] tmp = new byte[cache.length+dataSize];
														System.arraycopy(cache, 0, tmp, 0, cache.length);
														System.arraycopy(saPacket, headerSize, tmp, cache.length, dataSize);
														cache = tmp;
													}
													// Packet number 0 marks the last frame, and the
													// joined data is parsed as one set. Any other number
													// is acknowledged, the deadline restarts and the
													// break leaves only the read loop, so the continue
													// below goes back to look for the next frame head.
													if (Integer.parseInt(packetNum)  == 0) {
														saParam.init(cache, 0, cache.length);
														error = DecodeStates.OK;
														break main_loop;
													}else {
														error = sendACK();
														// Ждем следующий пакет
														to = System.currentTimeMillis() + timeout;
														break;
													}
												}
											}
											break main_loop;
										} catch (Exception e) { 
											error = DecodeStates.PACKET_ERROR;
											errorDescription = e.getMessage();
											break main_loop;
										}
									}else if ( readLen < 0 ) {
										if ( device.getError() != IDevice.ErrorNetwork.TIMEOUT ) {
											error = DecodeStates.DEVICE_ERROR;
											break main_loop;
										}
										if ( to - System.currentTimeMillis() > 5000  ) {
											logger.v("sets read timeout = 5 sec");
											to = System.currentTimeMillis() + 5000;
										}
									}
								} while ( to > System.currentTimeMillis() && !isCancelled() );
								// Back to the frame hunt, whose top check sees a passed deadline,
								// a cancel, or a further SOH frame to read.
								continue;
							}
	
							// Reached on a passed deadline, a cancel or a failed CRC; only the CRC
							// case retries, with a fresh deadline in the outer loop.
							if ( to <= System.currentTimeMillis() ) {
								error = DecodeStates.TIMEOUT;
								break main_loop;
							}
							if ( isCancelled() ) {
								error = getErrorIfCancel();
								break main_loop;
							}
							if (error == DecodeStates.CRC_ERROR) {
								repeated--;
								sendNAK();
								break;
							}
							break main_loop;
					} while (true);
		}
	}
		// A null saParam returns the previous error unchanged.
		return error;
	}

	/**
	 * Отсылает байт ACK
	 */
	public DecodeStates sendACK() {
		// Refused with DATA_ERROR, leaving the error field as it is, while custom-command waiting
		// is on; a failed write sets ACK_ERROR.
		if ( !waitCustomCommand) {
			if ( device.write(ack) > 0 )
				return DecodeStates.OK;
			
			error = DecodeStates.ACK_ERROR;
			return error;
		}else
			return DecodeStates.DATA_ERROR;
		
			
	}

	/**
	 * Отсылает байт NAK
	 * @return OK при успешной отправке
	 */
	public DecodeStates sendNAK() {
		// A failed write also sets the shared error to ACK_ERROR.
		if (device.write(nak) > 0 )
			return DecodeStates.OK;
		error = DecodeStates.ACK_ERROR;
		return error;
	}

	/**
	 * Отсылает байт окончание сессии
	 */
	public boolean sendEOT(boolean ack) {
		// Nothing is sent unless the device is initialised and open, nor after the peer has
		// already ended the session with EOT.
		if (  ! device.isInit() || ! device.isOpen() || error == DecodeStates.ERR_EOT   ) return false;
		
		logger.d("send EOT " + name );
		try {
			// ACKs follow only a successful exchange: one, or ACK_COUNT with triple ACK, 100 ms
			// apart, stopping at the first refused or failed ACK.
			if ( error == DecodeStates.OK && ack ){
				int count = parameters.isTripleACK() ? ACK_COUNT  : 1;
				for( int i=0; i++ < count; )
					if ( sendACK() == DecodeStates.OK ) Thread.sleep(100);
					else break;
			}
			// EOT goes out after the ACKs and is followed by a 100 ms pause; an interrupt during
			// any pause returns false with ACK_ERROR.
			device.write(eot);
			Thread.sleep(100);
		} catch (InterruptedException e) {
			error =  DecodeStates.ACK_ERROR;
			return false;
		}
		return true;
	}

	public DecodeStates sendSA(final SAParam saParam) {
		// The one-argument form always waits for ACK.
		return sendSA(saParam,true);
	}
	/**
	 * Записывает SA пакет в поток.
	 * 
	 * Если пакет передан успешно, то выполняется чтение байта ответа. Таймаут
	 * ожидания ACK берется из параметров устройства. Если пришел байт
	 * NAK, то ошибка NAK_ERROR
	 * 
	 * @param saParam - Структура параметров обмена
	 * @return OK - успешная запись, иначе код ошибки
	 */
	public DecodeStates sendSA(final SAParam saParam, boolean waitACK) {
		if ( saParam != null ){
			byte[][] buffer = new byte[1][];  
			int bufferCounter = 0;
 			// Sets larger than a two-byte length can hold go out as SOH frames, others as one STX
 			// frame.
 			if ( saParam.getSize() > 0xFFFF ){
 				buffer = makePacketWithSOH(saParam);
 			}else
 				buffer[0] = makePacket(saParam);
			// If building failed, the error set by the builder is returned.
			if (buffer != null && buffer[0] != null) {
				// Example: two frames, with frame 0 acknowledged and frame 1 answered first with
				// NAK and then ACK, are written as frame 0, frame 1, frame 1, and the result is
				// OK.
				int i = 0;
				do {
					// i counts the successful writes of the current frame, so each frame is
					// written at most ACK_COUNT times, its NAK resends included.
					if ( device.write(buffer[bufferCounter]) == buffer[bufferCounter].length ){
						// Without waitACK the result is OK as soon as a write completes, with no
						// reply read.
						if ( !waitACK ) {
							error = DecodeStates.OK;
							break;
						}else
							i++;
					} else{
						// A short write ends the call with DEVICE_ERROR.
						error =  DecodeStates.DEVICE_ERROR; 
						break;
					}
						
					// ACK_ERROR stays the result if no reply byte arrives before the getWaitACK
					// deadline, which is given in seconds.
					error = DecodeStates.ACK_ERROR;
					byte[] buff = { (byte) 0 };
					int timeout = parameters.getWaitACK() * 1000;
					long to = System.currentTimeMillis() + timeout;
					do {
						// Polls for one reply byte until the deadline, a cancel, or a device error
						// other than OK or TIMEOUT. ACK on the last frame returns OK; on an
						// earlier one it moves to the next frame, resets the write count and sets
						// OK_PARTIAL to keep looping. NAK resends the same frame, EOT ends with
						// ERR_EOT, and any other byte returns ACK_ERROR at once.
						if ( device.read(buff) == buff.length ) {
							if (buff[0] == ACK) {
								error = DecodeStates.OK;
								if ( bufferCounter+1 == buffer.length	) { 
									if ( logger.isLoggable(Log.LogLevel.DEBUG)  )
										logger.d("Written" + saParam.toString() );
									return error;
								}else{
									bufferCounter++;
									i = 0;
									error = DecodeStates.OK_PARTIAL;
								}
							} else if (buff[0] == NAK) {
								error = DecodeStates.NAK_ERROR;
							} else if (buff[0] == EOT) {
								error = DecodeStates.ERR_EOT;
							} else
								return error;
							break;
						}
					} while ((device.getError() == IDevice.ErrorNetwork.OK || device.getError() == IDevice.ErrorNetwork.TIMEOUT)
							&& to > System.currentTimeMillis() && ! isCancelled());
					// A cancel seen before the deadline replaces the error with CANCEL or
					// DEVICE_ERROR, which also ends the outer loop.
					if ( to > System.currentTimeMillis() && isCancelled() )
						error = getErrorIfCancel();
				} while ( i < ACK_COUNT && ( error == DecodeStates.NAK_ERROR || error == DecodeStates.OK_PARTIAL )	);
			}
		}
		return error;
	}
	
	/**
	 * Задает класс выполнения пользовательских команд
	 * @param customCommand обработчик пользовательских команд
	 */
	public void setCustomCommand(final CustomCommand customCommand) {
		// A null handler is ignored. parameters is set only in the constructor, which rejects
		// null, so the handler receives the reconnection delay and connect timeout converted from
		// seconds to milliseconds.
		if ( customCommand != null ){
			this.customCommand = customCommand;
			int delay = parameters != null ? parameters.getReconnectionDelay() * 1000 : 0;
			customCommand.setReconnectionDelay(delay);
			int timeout = parameters != null ? parameters.getConnectTimeOut() * 1000 : 0;
			customCommand.setConnectTimeOut(timeout);
		}
	}

	/**
	 * Passing false lets sendACK write ACK bytes.
	 */
	public void setWaitCustomCommand(final boolean waitCustomCommand){
		if (waitCustomCommand != this.waitCustomCommand) {
			this.waitCustomCommand = waitCustomCommand;
		}
	}
	
		/**
	 * Возвращает параметры подключения к устройству
	 */
	public DeviceParameters getParameters(){
		return parameters;
	}

	@Override
	public void notification() {
		cancel();
		if ( device.isInit() )
			device.close();
	}

	public IDevice getDevice() {
		return device;
	}

	
}
