package ru.galtatra.communication;

/**
 * Интерфейс функций обмена.
 * Базовый интерфейс для различных видов связи
 */
public interface ICommunication {
	
	/**
	 * Типы связи.
	 * Разные значения для разных видов связи
	 */
	public enum DeviceType {
		/**
		 * The shown implementations fix their type once in the constructor, and getDeviceType()
		 * returns it unchanged.
		 */
		NONETYPE, 
		USBTYPE, 
		TCPIPTYPE, 
		BLUETOOTHTYPE
	}
	/**
	 * Типы ошибок связи
	 */
	public enum ErrorCommunication {
		/**
		 * NO_INIT is the state before init(), which moves it to OK. Failed reads and writes set
		 * ERR_READ or ERR_WRITE, and the state stays that way until the next init() or open()
		 * changes it.
		 */
		OK, NO_INIT, ERR_INIT_PARAMS, NO_OPEN, ERR_OPEN, ERR_READ, ERR_WRITE, ERR_CLOSE
	}	
	

	/**
	 * инициализация коннектора
	 * @return  true - успешно, false - неуспешно
	 */
	public boolean init();

	
	/**
	 * установка соединения с терминалом  
	 * @return  true - успешно, false - неуспешно
	 */
	boolean open();

	/**
	 * функция записи в терминал  
	 * @param  writen массив байт для записи в терминал
	 * @return  Количество записанных байт
	 */
	public int write(byte[] writen);

	/**
	 * функция чтения из терминала 
	 * @param  readed Буфер для результатов чтения из терминала
	 * @return  Количество прочитанных байт
	 */
	public int read(byte[] readed);
	
	/**
	 * завершение соединения с терминалом  
	 * @return  true - успешно, false - неуспешно
	 */
	boolean close();
	
	/**
	 * состояние инициализации коннектора
	 * @return  true - если уже выполнена, false - нет
	 */
	public boolean isInit();
	/**
	 * состояние соединения с терминалом
	 * @return  true - если соединение установлено, false - нет
	 */
	public boolean isOpen();	
	
	/**
	 * возвращает код ошибки обмена
	 * @return  Одно из значений ErrorCommunication
	 */
	ICommunication.ErrorCommunication getError();

	/**
 	 * Возвращает описание ошибки.
 	 */
	public String getErrorDescription();
	
	/**
	 * Возвращает тип соединения.
	 * @return Одно из значений DeviceType
	 */
	DeviceType getDeviceType();	
	/**
	 * Высвобождение ресурорсов соединения
	 */
	public void destroy();
	/**
	 * The shown implementations start with true and only store what the setter below is given.
	 */
	public boolean isSupport();

	public void isSupport(boolean val);


}
