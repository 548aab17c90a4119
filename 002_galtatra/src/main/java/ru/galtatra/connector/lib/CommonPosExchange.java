/*
 * Frames an SAParam request as STX, a two-byte length, the payload and a CRC16 trailer, writes it
 * to the terminal through ICommunication, and waits for a one-byte ACK or NAK. It also reads
 * responses, which arrive either as one STX frame or as a chain of SOH frames whose payloads are
 * joined. Subclasses supply connect and disconnect; sendData calls connect when the link is closed
 * or a write comes up short, and send calls disconnect after any failure. Timeouts and the ACK
 * count are read from Config as seconds and counts. endOfTransmission ends an exchange with extra
 * ACKs and an EOT.
 */
package ru.galtatra.connector.lib;

import android.os.AsyncTask;

import ru.galtatra.communication.ICommunication;
import ru.galtatra.connector.utils.Utils;

/**
 * Поток обмена данными с терминалом
 */
public abstract class CommonPosExchange extends AsyncTask<SAParam, PosExchange.Progress, PosExchange.Result> {
    /**
     * Control character
     * <p/>
     * начало пакета
     * <pre>
     * {@link #SOH}      Control character. Заголовок запроса
     * {@link #STX}      Control character. Начало запроса
     * {@link #EOT}      Control character. Окончание запроса
     * {@link #ACK}      Control character. Подтверждение приема сообщения
     * {@link #NAK}      Control character. Сигнал о неправильном приеме
     * </pre>
     */
    public static final byte SOH = (byte) 0x01;
    public static final byte STX = (byte) 0x02;
    public static final byte EOT = (byte) 0x04;
    public static final byte ACK = (byte) 0x06;
    public static final byte NAK = (byte) 0x15;

    /**
     * объект связи с терминалом
     */
    protected ICommunication mCommunication = null;
    /**
     * GetResponse and GetResult read mResponse and mResult while holding this lock, so code that
     * assigns them should hold it too for the values to be seen consistently by the caller's
     * thread.
     */
    protected final Object sync = new Object();
    protected SAParam mResponse;
    protected PosExchange.Result mResult;

    /**
     * Инициализация соединения с терминалом
     *
     * @return результат
     */
    protected abstract PosExchange.Result connect();

    /**
     * Завершение работы с терминалом и закрытие соединения
     */
    protected abstract void disconnect();
    /**
     * Returns the last response under the sync lock; null until one is assigned.
     */
    public SAParam GetResponse() {
        synchronized (sync) {
            return mResponse;
        }
    }

    /**
     * Функция возвращает результат операции
     *
     * @return Result
     */
    public PosExchange.Result GetResult() {
        synchronized (sync) {
            return mResult;
        }
    }

    /**
     * Bytes read past the end of a complete single-packet frame; the next recv pass uses them
     * instead of reading the link, then clears this field.
     */
    private byte[] receivedData = null;
    /**
     * имя потока для отладочной информации
     */
    protected String logName = this.getClass().getSimpleName() + ": ";

    /**
     * Buffer layout is len+5 bytes: STX at 0, length at 1-2, payload at 3..len+2, CRC at len+3 and
     * len+4. For len 10 the buffer is 15 bytes and the CRC sits at 13 and 14. If the size is 0 or
     * getBytes throws, nothing is sent and ERROR is returned without calling disconnect.
     */
    protected PosExchange.Result send(SAParam request) {
        PosExchange.Result result = PosExchange.Result.ERROR;
        byte[] lpBuffer = null;
        Utils.a(logName + "sending", request);
        final int len = request.getSize();
        if (len > 0) {
            lpBuffer = new byte[len + 5];
            // заголовок
            lpBuffer[0] = STX;
            // Length goes low byte first: len 300 (0x012C) is written as 0x2C then 0x01.
            lpBuffer[1] = (byte) (len & 0xff);
            lpBuffer[2] = (byte) ((len >> 8) & 0xff);
            try {
                request.getBytes(lpBuffer, 3);
            } catch (Exception ex) {
                Utils.e(ex.toString());
                lpBuffer = null;
            }
            // crc16
            if (lpBuffer != null) {
                // CRC covers bytes 0..len+2 and is stored at offset len+3; recv reads that layout
                // back, with the low byte at +3 and the high byte at +4.
                Utils.Crc16(lpBuffer, 0, len + 3, len + 3);
            }
        }
        if (lpBuffer != null) {
            // Up to three attempts, but only a NAK_ERROR leads to another try; any other result
            // ends the loop. Three NAKs in a row leave NAK_ERROR.
            for (int repeatCount = 0; repeatCount < 3; repeatCount++) {
                result = sendData(lpBuffer);
                // если был такой вид ошибки, то допускаем повтор
                if (result != PosExchange.Result.NAK_ERROR)
                    break;
            }
            // Any failure drops the link, so the next sendData finds it closed and calls connect.
            if (result != PosExchange.Result.DONE) {
                Utils.d(logName + "send result error disconnect");
                disconnect();
            }
        }
        return result;
    }

    /**
     * Returns connect's own result when connect fails, SEND_ERROR when the write is short, DONE on
     * ACK, NAK_ERROR on NAK, and ERROR when the wait ends without either.
     */
    private PosExchange.Result sendData(byte[] buf) {
        Utils.d(logName + "sending...");
        boolean needReceiveAnswer = false;
        PosExchange.Result result = PosExchange.Result.ERROR;

        publishProgress(PosExchange.Progress.SENDING);
        if (!mCommunication.isOpen()) {
            PosExchange.Result rc = connect();
            if (rc == PosExchange.Result.DONE) {
                Utils.d("sending", buf);
                if (mCommunication.write(buf) == buf.length) {
                    needReceiveAnswer = true;
                } else {
                    Utils.d("send error disconnect");
                    disconnect();
                    result = PosExchange.Result.SEND_ERROR;
                }
            } else {
                result = rc;
            }
        } else {
            Utils.d(logName + "sending", buf);
            // When a write on an open link comes up short, the link is closed and reopened and the
            // write is tried exactly once more.
            if (mCommunication.write(buf) == buf.length) {
                needReceiveAnswer = true;
            } else {
                Utils.d(logName + "send error 2 disconnect");
                disconnect();
                PosExchange.Result rc = connect();
                if (rc == PosExchange.Result.DONE) {
                    Utils.d(logName + "sending", buf);
                    if (mCommunication.write(buf) == buf.length) {
                        needReceiveAnswer = true;
                    } else {
                        Utils.d(logName + "send error 3 disconnect");
                        disconnect();
                        result = PosExchange.Result.SEND_ERROR;
                    }
                } else {
                    result = rc;
                }
            }
        }
        if (needReceiveAnswer) {
            Utils.d(logName + "sending... wait ACK");
            // Starts at 0 so that a timeout with no bytes read leaves the result at ERROR. Bytes
            // other than ACK or NAK are skipped, and the loop keeps reading until the deadline.
            byte[] rec = new byte[]{0};
            int rc;
            // Deadline in milliseconds; with the default ACK_TIMEOUT of 5 it is 5000 ms from now.
            long toTime = (Config.GetParameter(PosExchange.ParameterId.ACK_TIMEOUT) * 1000L) + System.currentTimeMillis();
            Utils.d(logName + "Wait ACK");
            // Cancelling the task stops the wait early, and the result is ERROR unless an ACK or
            // NAK had already arrived.
            while (toTime > System.currentTimeMillis() && !isCancelled()) {
                try {
                    rc = mCommunication.read(rec);
                    // если вернулось что-то валидное, тогда окончание
                    if (rc > 0) {
                        Utils.d(logName + "Read(" + rc + ") = " + rec[0]);
                        if (rec[0] == ACK || rec[0] == NAK) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // An ACK or NAK would already have broken the loop, so a read exception here
                    // always yields ERROR.
                    Utils.e(ex.toString());
                    // при ошибке чтения ожидание прекращается
                    break;
                }
            }
            if (rec[0] == ACK) {
                result = PosExchange.Result.DONE;
                Utils.d(logName + "received ACK");
            } else if (rec[0] == NAK) {
                result = PosExchange.Result.NAK_ERROR;
                Utils.e(logName + "received NAK");
            }
        }
        if (result != PosExchange.Result.DONE) {
            Utils.e(logName + "send, error");
        }
        return result;
    }

    /**
     * Прием ответа от терминала
     */
    protected PosExchange.Result recv(SAParam response)  {
        // Collects bytes until a full frame is present, checks its CRC, and sends ACK before
        // parsing the frame. Returns DONE, CRC_ERROR, SEND_ERROR, PACKET_ERROR, or ERROR on
        // timeout or cancellation.
        Utils.d(logName + "receiving...");
        PosExchange.Result result = PosExchange.Result.ERROR;
        byte[] data = null;
        byte[] mult = null;
        // Receive deadline; each non-final multi-packet frame pushes it forward again.
        long recvTimeout = (Config.GetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT) * 1000L) + System.currentTimeMillis();
        publishProgress(PosExchange.Progress.RECEIVING);
        while (recvTimeout > System.currentTimeMillis() && !isCancelled()) {
            int rc = 0;
            byte[] buf = new byte[4096];
            if (receivedData == null) {
                rc = mCommunication.read(buf);
            } else {
                Utils.d(logName + "Read double Packet");
                System.arraycopy(receivedData, 0, buf, 0, receivedData.length);
                rc = receivedData.length;
                receivedData = null;
            }
            // если вернулось что-то валидное, тогда копируем
            if (rc > 0) {
                Utils.d("read(" + rc + ") byte");
                if (data == null) {
                    data = new byte[rc];
                    System.arraycopy(buf, 0, data, 0, rc);
                } else {
                    byte[] temp = new byte[data.length + rc];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    System.arraycopy(buf, 0, temp, data.length, rc);
                    data = temp;
                }
            }

            // если вернулось не ноль, тогда пробуем анализировать заголовок сообщения
            if ((data != null) && (data.length > 0)) {
                int i;
                // ищем stx и soh
                for (i = 0; i < data.length; i++) {
                    if (data[i] == STX || data[i] == SOH) {
                        break;
                    }
                }
                // With no STX or SOH yet, the bytes are kept and the loop reads more.
                if (i >= data.length) {
                    continue;
                }
                boolean singlePacket = true;
                // SOH marks one frame of a multi-packet response; STX marks a complete single
                // response.
                if (data[i] == SOH) {
                    singlePacket = false;
                }
                // отбрасываем данные до начала пакета
                if (i > 0) {
                    byte[] temp = new byte[data.length - i];
                    System.arraycopy(data, i, temp, 0, data.length - i);
                    data = temp;
                }
                // проверяем, что размер данных гарантирует хранение crc
                if (data.length <= 5) {
                    continue;
                }
                // длина данных не включая заголовок и crc (2 байта), и crc16
                int recvLen = Utils.BinToInt(data, 1, 2);
                // recvLen 20 needs 25 bytes; with fewer, the loop reads more and tries again.
                if (data.length < (recvLen + 5)) {
                    continue;
                }

                // The received CRC bytes are saved first because the Crc16 call below overwrites
                // those two positions with the computed CRC, and the two are then compared.
                byte crcH = (byte) (data[recvLen + 4] & 0xff);
                byte crcL = (byte) (data[recvLen + 3] & 0xff);

                Utils.Crc16(data, 0, recvLen + 3, recvLen + 3);

                // проверка crc16
                if ((crcH != (byte) (data[recvLen + 4] & 0xff))
                        || (crcL != (byte) (data[recvLen + 3] & 0xff))) {
                    result = PosExchange.Result.CRC_ERROR;
                    break;
                }

                // если было успешное чтение данных, то шлем ACK
                byte[] sendAck = new byte[]{ACK};
                Utils.d(logName + "sending", sendAck);
                rc = mCommunication.write(sendAck);
                if (rc != sendAck.length) {
                    Utils.e(logName + "send error ACK");
                    result = PosExchange.Result.SEND_ERROR;
                    break;
                }

                if (singlePacket) {
                    try {
                        // инициализируем данные параметрами, начиная с 3го индекса
                        response.init(data, 3, recvLen);
                        // Extra bytes after this frame belong to a following packet and are kept
                        // in receivedData for the next recv call.
                        if (data.length > recvLen + 5) {
                            // если на выходе обнаружились еще данные, то сохраняем данные в временный буфер
                            receivedData = new byte[data.length - (recvLen + 5)];
                            System.arraycopy(data, recvLen + 5, receivedData, 0, data.length - (recvLen + 5));
                            Utils.d(logName + "double Packet");
                        }
                        result = PosExchange.Result.DONE;
                    } catch (Exception ex) {
                        Utils.e(ex.toString());
                        result = PosExchange.Result.PACKET_ERROR;
                    }
                    break;
                } else {
                    Utils.d(logName + "multi packet");
                    // Multi-packet frame: bytes 3-4 give the length of a header SAParam at offset
                    // 5, and the payload follows it. dataLen leaves out those two length bytes:
                    // with recvLen 100 and lenHead 20, the header is at 5..24 and the 78 payload
                    // bytes are at 25..102.
                    final int lenHead = Utils.BinToInt(data, 3, 2);
                    // разбираем заголовок составного пакета
                    try {
                        final SAParam safHeader = new SAParam();
                        safHeader.init(data, 5, lenHead);
                        final String versionNum = safHeader.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT);
                        // Accepts only the values 1 or 2; text that is not a number throws, and
                        // the outer catch turns that into PACKET_ERROR.
                        if ((versionNum == null) || (versionNum.isEmpty())
                                || ((Integer.parseInt(versionNum) != 1) && (Integer.parseInt(versionNum) != 2))) {
                            result = PosExchange.Result.PACKET_ERROR;
                            break;
                        }
                        final String packetNum = safHeader.getString(SAParam.ID.SAF_02_NOT_USED);
                        if ((packetNum == null) || (packetNum.isEmpty())) {
                            result = PosExchange.Result.PACKET_ERROR;
                            break;
                        }
                        int dataOffset = 5 + lenHead;
                        int dataLen = (recvLen - lenHead) - 2;
                        if (mult == null) {
                            mult = new byte[dataLen];
                            System.arraycopy(data, dataOffset, mult, 0, dataLen);
                        } else {
                            byte[] temp = new byte[mult.length + dataLen];
                            System.arraycopy(mult, 0, temp, 0, mult.length);
                            System.arraycopy(data, dataOffset, temp, mult.length, dataLen);
                            mult = temp;
                        }
                        //проверка последнего пакета
                        if (Integer.parseInt(packetNum) == 0) {
                            try {
                                response.init(mult, 0, mult.length);
                                result = PosExchange.Result.DONE;
                            } catch (Exception ex) {
                                Utils.e(logName + ex.toString());
                                result = PosExchange.Result.PACKET_ERROR;
                            }
                            break;
                        } else {
                            // Each frame that is not the last restarts the receive deadline, so a
                            // long chain does not run out of time while frames keep arriving.
                            recvTimeout = (Config.GetParameter(PosExchange.ParameterId.RECEIVE_TIMEOUT) * 1000) + System.currentTimeMillis();
                            // Bytes past this frame stay in data, and the next pass appends any
                            // new reads and parses from the start of those bytes. Unlike single
                            // packets, they are not carried over into receivedData.
                            if (data.length > recvLen + 5) {
                                byte[] temp = new byte[data.length - (recvLen + 5)];
                                System.arraycopy(data, recvLen + 5, temp, 0, data.length - (recvLen + 5));

                                data = temp;
                                continue;
                            }
                            data = null;
                        }
                    } catch (Exception ex) {
                        Utils.e(logName + ex.toString());
                        result = PosExchange.Result.PACKET_ERROR;
                        break;
                    }
                }
            }
        }

        // Logs whatever bytes remain unparsed when the loop ends.
        if (data != null)
            Utils.d("received", data);

        if (mult != null)
            Utils.d("received multi packet", mult);

        if (result != PosExchange.Result.DONE) {
            Utils.e(logName + "read, error");
        }
        return result;
    }

    /**
     * завершение обмена: посылка дополнительных ACK и EOT
     */
    protected void endOfTransmission() {
        // Sends ACK_COUNT-1 extra ACKs 100 ms apart, then EOT; the default of 3 gives two ACKs and
        // an EOT. Write results are ignored, an interrupt during the sleep skips the rest
        // including EOT, and nothing is sent when there is no communication object.
        if (mCommunication != null) {
            byte[] controlCharacter = new byte[1];
            try {
                if (Config.GetParameter(PosExchange.ParameterId.ACK_COUNT) > 1) {
                    // посылка дополнительных ACK по настройкам
                    int ackCount = Config.GetParameter(PosExchange.ParameterId.ACK_COUNT) - 1;
                    controlCharacter[0] = ACK;
                    while (ackCount > 0) {
                        Thread.sleep(100);
                        Utils.d(logName + "sending", controlCharacter);
                        mCommunication.write(controlCharacter);
                        ackCount--;
                    }
                }

                // посылка EOT
                Utils.d(logName + "sending EOT");
                controlCharacter[0] = EOT;
                mCommunication.write(controlCharacter);
            } catch (InterruptedException ignore) {
            } catch (Exception ex) {
                Utils.d(logName + "error, end of transmission " + ex.getMessage());
            }
        }
    }

}
