/*
 * Runs one request–response exchange with a payment device through an SADecoder, as a Callable
 * that returns the response parameters. start() initialises and opens the decoder. call() then
 * either sends the request and loops in exchange() reading packets, or, when no parameters were
 * set, only listens for packets from the terminal. Cashier-request packets, whether they are the
 * request itself or arrive during the loop, are passed to the CashierRequest set beforehand. The
 * finally block of call() runs stop(), which sends EOT only if an exchange began and closes the
 * decoder at most once. cancel() and notification() may come from other threads, so the flags they
 * change are atomic.
 */
package ru.galtatra.connector.core;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.R;
import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class PosExchange implements Callable<SAParam>, INotification { 

	/**
	 * Progress seen through getStatus(): INIT after construction, WORK when call() begins, ACTIVE
	 * once a send succeeds or a packet arrives, END after stop() in the finally block.
	 */
	public enum Status{INIT, WORK, ACTIVE, END};
	
	/**
	 * Needed whenever a cashier request can occur, both as the initial request in call() and
	 * inside the exchange loop; it is dereferenced there without a null check.
	 */
	private CashierRequest cashierRequest;	// дополнительный аргумент для запросов кассира
	
    /**
     * Result code read through getError(): written at the end of call(), and by start() when the
     * decoder reports a device error.
     */
    private SADecoder.DecodeStates error = SADecoder.DecodeStates.OK;
	private static Log logger = Log.getInstance();
	private SAParam saParameters;							// Параметры обмена
	private SADecoder saDecoder;							// Интегратор протоколов 

	/**
	 * Set by check() when no request parameters exist, putting call() into listen mode;
	 * setParameters() clears it again.
	 */
	private boolean waitCommand = false;// Флаг о том что ждем команду с терминала
	
	private Status workStatus;								// состояние обмена 
	/**
	 * Turned off in call() just before the request is sent and back on in its finally block, so
	 * cancel() does nothing while the device is being driven.
	 */
	private AtomicBoolean cancelable = new AtomicBoolean(true);			// признак возможности прерывания
	private AtomicBoolean cancel = new AtomicBoolean(false);				// признак прерывания
	/**
	 * Tells stop() whether the device must receive EOT before the decoder is closed.
	 */
	private AtomicBoolean exchange = new AtomicBoolean(false);			// устройство подключено, начат обмен с ним 
	/**
	 * Makes stop() run once; it is never reset, so later stop() calls on the same instance neither
	 * send EOT nor close the decoder.
	 */
	private AtomicBoolean isStop = new AtomicBoolean(false);				// признак завершения работы
	private InputStream inputStream;
	/**
	 * Name of the creating thread; call() renames the worker thread to this name plus "-" and its
	 * id, e.g. "main-42".
	 */
	private String threadName;
	
    public PosExchange(){
    	this.threadName = Thread.currentThread().getName();
    	logger.d( this.getClass().getSimpleName() + " method: create PosExchange" +  " threadName = " + threadName );
        initStatus();
    }
    private void initStatus(){
        workStatus = Status.INIT;
    }
    
	public PosExchange(SADecoder saDecoder){
		this();

        setSADecoder(saDecoder);
	}
	
	/**
	 * A missing argument produces a message naming each null one, e.g. both null gives "SAParam is
	 * null. SADecoder is null. ". Empty parameters are rejected the same way.
	 */
	public PosExchange(SAParam saParameters, SADecoder saDecoder){
        this();

        if(saParameters==null || saDecoder == null){
            String str = "";
            str+= saParameters==null ? SAParam.class.getSimpleName() + " is null. ": "";
            str+= saDecoder ==null ? SADecoder.class.getSimpleName() + " is null. " : "";        
            throw new NullPointerException(str);
        }

        if(saParameters.isEmpty()){
        	String str = SAParam.class.getSimpleName() + " is Empty. ";
        	throw new NullPointerException(str);

        }
        
		this.saParameters = saParameters;
		setSADecoder(saDecoder);
	}
	
	/**
	 * Precondition for call(): a decoder is required, and absent parameters switch the run to
	 * listen mode instead of failing.
	 */
	private void check(){
		if(saDecoder == null ){
			String str = SADecoder.class.getSimpleName() + " is null. ";
			throw new NullPointerException(str);

		}
		if(saParameters == null) {
	         this.waitCommand = true;
		}
	}
	
	/**
	 * The cashier-request branch returns the GUI answer without talking to the device, yet the
	 * finally block still runs stop(). On any non-OK result the empty saResponse is returned and
	 * getError() gives the code.
	 */
	public SAParam call(){
		
        check();

        Thread.currentThread().setName(threadName  + "-" + Thread.currentThread().getId());
        logger.d( this.getClass().getSimpleName() + " method: call");
        
        SADecoder.DecodeStates error = SADecoder.DecodeStates.ERROR;
        SAParam saResponse = new SAParam();
        this.workStatus = Status.WORK;
        try {
        
        	if(waitCommand) {
	        	logger.e("wait command from terminal");
	        	// The loop in exchange() runs only while the state is OK, so listen mode must
	        	// start from OK.
	        	error = SADecoder.DecodeStates.OK;
	        	error = exchange(error, saResponse);
            }else{

            	boolean isCashierRequest = saDecoder.isCashierRequest(saParameters);

            	if(isCashierRequest){
	                SAParam parameterFromGUI = new SAParam();
	                try {
	                    cashierRequest.start(saParameters, parameterFromGUI);
	                } catch (IllegalArgumentException e) {
	                    logger.e("Error GUI data", e);
	                }
	                setError(SADecoder.DecodeStates.OK);
                    return parameterFromGUI;
                }else{
                    // Blocks cancel() for the send and the whole loop; notification() does not
                    // check this flag and can still stop the decoder.
                    setCancelable(false);
                    // Adds the connector tag to the model-number field for the operations
                    // addDCInfo() accepts, before the request leaves.
                    addDCInfo(saParameters);
                    error = saDecoder.sendSA(saParameters);
                    if (error == SADecoder.DecodeStates.OK) {
                        setExchange(true);
                        this.workStatus = Status.ACTIVE;
                        saDecoder.setWaitCustomCommand(false);
                        error = exchange(error, saResponse);
                   } else {
                        logger.e( "error send packet" );
                   }
                }
            }
        }catch(Exception e){
            logger.e( "PosExchange call error ", e);
	        error = SADecoder.DecodeStates.ERROR;
        }finally {
            // stop() comes before END so that a caller seeing END knows the decoder is already
            // closed.
            stop();
            this.workStatus = Status.END;
            setCancelable(true);
        }
        setError(error);
        return saResponse;
	}
	
    /** 
     * Получить код ошибки
     * @return код ошибки
     */
    public SADecoder.DecodeStates getError() {
        synchronized (error) {
            return error;
        }
    }
	      
	/**
	 * Проверить можно ли прервать операцию 
	 * @return true - операция может быть прервана, false - операцию нельзя прерывать
	 */
	public boolean isCancelable() {
		return cancelable.get(); 
	}

	/**
	 * Проверить, начат ли обмен с устройством
	 * @return true - обмен начат, false - обмен не начат
	 */
	private boolean isExchange() {
		return exchange.get(); 
	}
	
	public void setCancelable(boolean cancelable) {
		this.cancelable.set(cancelable);
	}
    
	/** 
	 * Установка кода ошибки
	 * @param error код ошибки
	 */
	public void setError(SADecoder.DecodeStates error) {
        synchronized (error) {
            this.error = error;
        }
	}
	
	/** 
	 * Установка признака Обмен-После обмена мы всегда на связи с терминалом
	 * @param exchange Признак обмена
	 */
	private void setExchange(boolean exchange) {
		this.exchange.set(exchange);
	}
	
	/**
	 * установка параметров операции
	 * @param saParameters параметры операции 
	 */
	public void setParameters(SAParam saParameters) {

        if(saParameters==null){
            String str = SAParam.class.getSimpleName() + " is null. ";
            throw new NullPointerException(str);
        }

        if(saParameters.isEmpty()){
        	String str = SAParam.class.getSimpleName() + " is Empty. ";
        	throw new NullPointerException(str);
        }

		this.saParameters = saParameters;
        this.waitCommand = false;
	}
	
	/**
	 * A failed open() whose decoder state is DEVICE_ERROR first maps the device code into error
	 * and then throws CommunicationException. A failed init() throws a plain Exception with the
	 * decoder's description.
	 */
	public void start() throws Exception{
        if (saDecoder.init()) {
            if (saDecoder.open()) {
                return;
            }else{
                String descriptionDeviceError = saDecoder.getDeviceErrorDescription();
                if(saDecoder.getError() == SADecoder.DecodeStates.DEVICE_ERROR){
                    error = CommunicationException.getTypeError( saDecoder.getDeviceError(), descriptionDeviceError);
                }
                throw new CommunicationException( descriptionDeviceError);
            }
        } else {
            throw new Exception( saDecoder.getDeviceErrorDescription());
        }
	}
	
	/**
	 * EOT is sent only after setExchange(true); for example, a send that failed leaves the flag
	 * false and only close() runs.
	 */
	public void stop(){
        if(!isStop.get()){
	        if( this.isExchange()){
	        	saDecoder.sendEOT();
	        }
	        saDecoder.close();
	        isStop.set( true );
        }
	}
	
	public boolean isStop(){
		return  isStop.get();
	}
	
	public void setSADecoder(SADecoder saDecoder){
        if(saDecoder==null){
            String str = "";
            str+= saDecoder ==null ? SADecoder.class.getSimpleName() + " is null. " : "";        
            throw new NullPointerException(str);
        }
        this.saDecoder = saDecoder;

	}
	
	public void setCashierRequest(CashierRequest cashierRequest){
		this.cashierRequest = cashierRequest;
	}
	
	public Status getStatus(){
		return this.workStatus;
	}
	
	/**
	 * Only while cancelable; the decoder's cancelled state then ends the exchange loop, which
	 * reports CANCEL when no error occurred.
	 */
	public void cancel(){
		if(isCancelable()){
			this.saDecoder.cancel();
			logger.d( this.saDecoder.getClass().getSimpleName() + " canceled " + this.saDecoder.name);
			cancel.set( true );
		}
	}
	
	/**
	 * A CustomCommand is installed on the decoder for the length of the loop and removed and
	 * released afterwards. Each pass waits 10 ms and receives a packet. Wait-packet commands,
	 * executed custom commands and answered cashier requests go on reading. A custom command that
	 * is not for execution, any other command, or a non-command packet ends the loop with OK, and
	 * that last packet becomes the response.
	 */
	private SADecoder.DecodeStates exchange(SADecoder.DecodeStates error, SAParam saResponse) {
		SAParam saBuffer = new SAParam();
		CustomCommand customCommand = new CustomCommand(this);
		saDecoder.setCustomCommand(customCommand);
		while (!saDecoder.isCancelled() &&  error == SADecoder.DecodeStates.OK) {

			try {
				Thread.sleep(10);
		    	error = saDecoder.receiveSA(saBuffer);
			logger.d("SADecoder receiveSA returns " + error + " " + saDecoder.name);


				// continue returns to the while test, which ends the loop for every non-OK result.
				if (error != SADecoder.DecodeStates.OK) {
			        continue;
			    }
				if (logger.isLoggable(Log.LogLevel.DEBUG))
					logger.d("Receive" + saBuffer.toString());
		
				setExchange( true );										// Установлен флаг о том что начался обмен с устройством
				this.workStatus = Status.ACTIVE;
		saDecoder.setWaitCustomCommand(false);

				if( saDecoder.isCommand( saBuffer ) ){	
		            if( saDecoder.isWaitPacket( saBuffer ) ){
		logger.d("Wait packet");
		            	continue;
		            }else if(saDecoder.isCustomCommand( saBuffer )){
		                    	if(saDecoder.isCustomCommandExecute( saBuffer ) ){ 
		                    		error = saDecoder.executeCustomCommand( saBuffer );
                		logger.d("execute CustomCommand");
		                    		continue;
		                    	}
		                    	break;
		            }else if(saDecoder.isCashierRequest( saBuffer )){
		            
		            	SAParam parameterFromGUI = new SAParam();
		                try {
		                    cashierRequest.start(saBuffer, parameterFromGUI);

		                    error = saDecoder.sendSA( parameterFromGUI );
		                    
		                    continue;
		                } catch (IllegalArgumentException e) {
		                    logger.e("Error GUI data", e);
		                    continue;
		                }
		            }else {        	
		            	break;
		            }
		        }else{
		        	break;
		        }
		    } catch (Exception e) {
		        // Any exception in a pass becomes ERROR, which ends the loop at the next test.
		        error = SADecoder.DecodeStates.ERROR;
				logger.e(this.getClass().getName(), e);
			}
		}
		
		logger.e("saDecoder.isCancelled() = "+ saDecoder.isCancelled() );
		// A cancel with no error is reported as CANCEL and the response stays empty; only a plain
		// OK copies the last packet out.
		if(saDecoder.isCancelled() &&  error == SADecoder.DecodeStates.OK) {
			error = SADecoder.DecodeStates.CANCEL;
		}else if( error == SADecoder.DecodeStates.OK) {
		    saBuffer.copy( saResponse );
			logger.d("response");
		}
		// Detached from the decoder before release() so the decoder keeps no reference to a
		// released command.
		saDecoder.setCustomCommand( null );

		customCommand.release();
		
		return error;
	}
	
	/**
	 * Tags the request only for the listed operations, or for SAO_CUSTOMIZED when SAF_CMD_MODE2 is
	 * "20" or "21". An empty model number becomes "CON:SW:DCS;<version>;SA:;2;", and an existing
	 * value "X" becomes "X^" followed by that tag. A non-numeric operation id is caught and leaves
	 * the request unchanged.
	 */
	private boolean addDCInfo(SAParam request){
		boolean result = false;
		try {
			SADecoder.ESAOper saOperation = SADecoder.ESAOper.valueOf( Integer.parseInt( request.getString(SAParam.ID.SAF_OPER_ID)) );
			switch(saOperation){
				case SAO_SALE:
				case SAO_CASH:
				case SAO_REFUND:
				case SAO_COMPLETE:
				case SAO_MAIL_ORDER:
				case SAO_RETURN:
				case SAO_SERVICES:
				case SAO_SETTLEMENT:
				case SAO_PAYMENT:
					result = true;
					break;
				case SAO_CUSTOMIZED:
					String cmdMode2 = request.getString(SAParam.ID.SAF_CMD_MODE2);
					if("20".equals(cmdMode2) || "21".equals(cmdMode2) ){
						result = true;
					}
					break;
			}
			if(result){
				String modelNo = request.getString(SAParam.ID.SAF_MODELNO);
				String add = "CON:SW:DCS;";
				
				// The version text comes from the Android string resource on Android and from a
				// fixed string on other systems.
				switch(Utils.getOSType()){
					case ANDROID:
						add += AndroidContextProvider.getInstance().getContext().getString(R.string.string_androidServiceVersion);
						break;
					default:
						add += "2.0.5.5";
						break;
					
				}		
				add +=";SA:;2;";
			
				if(modelNo == null || modelNo.isEmpty()){
					modelNo = add;
				} else {
					modelNo += "^" + add;
				}
			
				request.putString(SAParam.ID.SAF_MODELNO, modelNo);
				
			}
		} catch(NumberFormatException ex){ 
		    //OPER NOT EXIST
            return result;
        }   			
		return result;	
	}
	public InputStream getInputStream() {
		return inputStream;
	}
	public void setInputStream( InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Unlike cancel(), this ignores the cancelable flag and stops the decoder even during a
	 * running exchange.
	 */
	@Override
	public void notification() {
		
        logger.d( this.getClass().getSimpleName() + " notification ");

		this.saDecoder.cancel();
		logger.d( this.saDecoder.getClass().getSimpleName() + " canceled " + this.saDecoder.name);
		cancel.set( true );
		
	}
}
