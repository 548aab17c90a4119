package ru.galtatra.util;

import android.content.Context;

// Класс для хранения текущего контекста
// и получения доступа к ресурсам приложения Android

public class AndroidContextProvider
{
    /**
     * On Android, Utils dereferences getContext() directly, so setContext must be called before
     * the config folder is asked for.
     */
    private static AndroidContextProvider instance;
    private Context context = null;

    // Возвращает текущий контекст
    public Context getContext()
    {
        return context;
    }

    // Устанавливает текущий контекст
    public void setContext(Context c)
    {
        this.context = c;
    }

    // Возвращает строку (текст) из файлов ресурсов приложения
    public String getString(int resId)
    {
        // Before setContext is called this returns null instead of throwing.
        if (context == null) {
            return null;
        } else {
            return getContext().getString(resId);
        }
    }

    // Возвращает единственный экземпляр
    public static synchronized AndroidContextProvider getInstance()
    {
        if (instance == null) {
            instance = new AndroidContextProvider();
        }
        return instance;
    }
}
