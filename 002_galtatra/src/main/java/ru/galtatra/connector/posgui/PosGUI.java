/*
 * Shows a POS dialog built from a PosGUIData request and reports the user's answer as a second
 * PosGUIData through IDialogResult. setPosGUIData must be called before the fragment creates its
 * dialog. onCreateDialog then picks the title, icon and buttons and one of three bodies: a
 * message, a single-choice list or a text field. Buttons, the cancel path and an optional
 * countdown timeout all end in close(), which dismisses the dialog, stops the timer and hands
 * outPosGUIData to the handler. The result code in the data field is "1", "2", "4" or "8" for OK,
 * Yes, Cancel and No, "16" on timeout and "32" on cancel.
 */
package ru.galtatra.connector.posgui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import ru.galtatra.connector.utils.Utils;

public class PosGUI extends DialogFragment {

    private Context activity;
    private PosGUIData posGUIData;
    /**
     * Result object returned by getPosGUIData and passed to the handler; it is filled while the
     * dialog runs, so reading it before close() gives the defaults.
     */
    private PosGUIData outPosGUIData;

    private IDialogResult handler = null;
    private static final String FORMAT = "%02d:%02d";
    /**
     * Non-null only while a timeout is pending; close() sets it to null, and the scheduled task
     * checks that so it reports no timeout after a button.
     */
    private Timer timer;
    private EditText editText;
    private AlertDialog alertDialog;

    /**
     * Type "0" maps to DIALOG_TYPE_UNKNOWN, and data "0" has no '^', so it is kept verbatim and
     * getData() returns "0" until the dialog sets a result.
     */
    public PosGUI() {
        outPosGUIData = new PosGUIData();
        outPosGUIData.setType("0");
        outPosGUIData.setData("0");
    }

    public void setPosGUIData(PosGUIData posGUIData) {
        this.posGUIData = posGUIData;
    }

    public PosGUIData getPosGUIData() {
        return outPosGUIData;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout linearLayout = null;

        // With no request or an unknown type, a fixed error dialog with one OK button is shown;
        // closing it reports the constructor defaults.
        if (posGUIData == null || PosGUIData.DialogType.DIALOG_TYPE_UNKNOWN == posGUIData.getDialogType()) {
            ErrorDialog(builder);
            return builder.create();
        }

        PosGUIData.DialogType dialogType = posGUIData.getDialogType();

        builder.setTitle((posGUIData.getDialogData() != null && posGUIData.getDialogData().getTitle() != null) ? posGUIData.getDialogData().getTitle() : "Внимание!");

        setButtons(builder);

        switch (posGUIData.getDialogData().getDialogIconType()) {

            case DIALOG_ICON_TYPE_INFO: {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            }

            case DIALOG_ICON_TYPE_CONFORM: {
                builder.setIcon(android.R.drawable.ic_menu_help);
                break;
            }

            case DIALOG_ICON_TYPE_WARNING: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            }

            case DIALOG_ICON_TYPE_ERROR: {
                builder.setIcon(android.R.drawable.ic_delete);
                break;
            }
        }

        // Copies the request type into the result and resets the result code to "0", so no earlier
        // answer carries into this dialog.
        outPosGUIData.setType(posGUIData.getType());
        outPosGUIData.setData("0");

        // Select mode needs a non-null item list; without one it falls through to the plain
        // message body.
        if (PosGUIData.DialogType.DIALOG_TYPE_SELECT == dialogType && posGUIData.getArrayAdata() != null) {
            setCustomTitle(builder);
            final String[] arrayAdata = posGUIData.getArrayAdata();
            // The first item is pre-checked, so adata starts as bit 0 (value 1); picking item
            // index 2 stores 1 << 2 = 4.
            outPosGUIData.setAdataInteger(0x01);
            builder.setSingleChoiceItems(arrayAdata, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    outPosGUIData.setAdataInteger(0x01 << item);
                }
            });

        } else {

            if (PosGUIData.DialogType.DIALOG_TYPE_INPUT == (dialogType)) {
                setCustomTitle(builder);
                editText = new EditText(getActivity());
                editText.setSingleLine(true);

                addFilters(editText);

                linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(20, 20, 20, 20);
                linearLayout.addView(editText);
                builder.setView(linearLayout);

            } else {
                builder.setMessage(posGUIData.getDialogData().getMessage());
            }
        }

        // Only a positive timeout adds the countdown label and timer; otherwise the plain builder
        // result is returned.
        return (posGUIData.getTimeout() > 0) ? setTimeOut(builder, linearLayout) : builder.create();
    }

    /**
     * Uses the request's adata as a template. Its length caps the input, e.g. adata "1234" allows
     * at most 4 characters. When Utils.isNumeric accepts it, a second filter rejects any inserted
     * text that holds a character which is not a letter or digit. With null adata no filters are
     * set.
     */
    private void addFilters(EditText editText) {

        if (posGUIData.getAdata() != null) {

            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(posGUIData.getAdata().length());

            InputFilter inputFilter = null;
            if (Utils.isNumeric(posGUIData.getAdata())) {
                inputFilter =
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                                        // Returning "" drops the whole inserted chunk, while
                                        // returning null keeps it unchanged.
                                        return "";
                                    }
                                }

                                return null;
                            }
                        };
            }

            if (inputFilter != null) editText.setFilters(new InputFilter[] {inputFilter, lengthFilter});
            else                     editText.setFilters(new InputFilter[] {lengthFilter});
        }
    }

    /**
     * Select and input modes put the message into a bold, centered title view, with title and
     * message on separate lines, because their body holds the list or the text field instead of
     * the message.
     */
    private void setCustomTitle(AlertDialog.Builder builder) {
        TextView textView = new TextView(getActivity());
        textView.setText((posGUIData.getDialogData().getTitle() + "\n" + posGUIData.getDialogData().getMessage()));
        textView.setTextSize(18f);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        builder.setCustomTitle(textView);
    }

    /**
     * Adds a mm:ss countdown label, below the text field in input mode or else as the dialog view,
     * and builds the dialog here so close() can dismiss it.
     */
    private AlertDialog setTimeOut(AlertDialog.Builder builder, LinearLayout linearLayout) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The label starts at the whole timeout, not at the time of day.
        calendar.setTimeInMillis(posGUIData.getTimeout() * 1000L);
        TextView textView = new TextView(getActivity());
        textView.setSingleLine(true);
        textView.setPadding(60, 20, 20, 0);
        // UTC makes the milliseconds read as a plain duration: a 90 s timeout gives MINUTE 1 and
        // SECOND 30, shown as "01:30".
        textView.setText(String.format(FORMAT, (calendar.get(Calendar.MINUTE)), (calendar.get(Calendar.SECOND))));

        if (linearLayout != null) {
            linearLayout.addView(textView);
        }
        else {
            builder.setView(textView);
        }

        builder.setCancelable(true);
        alertDialog = builder.create();

        // This task runs on the Timer's own thread and reports "16" on the UI thread, where the
        // buttons run, so it is skipped once a button has closed the dialog (timer is null).
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (timer != null) {
                            outPosGUIData.setData("16");
                            close();
                        }
                    }
                });
            }
            }, posGUIData.getTimeout() * 1000);

        // Ticks every second on the UI thread and only refreshes the label; the result code is set
        // by the Timer task above.
        new CountDownTimer(posGUIData.getTimeout() * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                calendar.setTimeInMillis(millisUntilFinished);
                textView.setText(String.format(FORMAT, (calendar.get(Calendar.MINUTE)), (calendar.get(Calendar.SECOND))));
            }

            public void onFinish() {
            }
        }.start();

        return alertDialog;
    }

    /**
     * buttons is a bitmask of DIALOG_BUTTON_TYPE_* flags. Each button stores its flag value as the
     * result code, copies typed text, then closes. The builder keeps one positive and one negative
     * button, so with both OK and YES set, Yes replaces OK, and No likewise replaces Cancel.
     */
    private void setButtons(AlertDialog.Builder builder) {

        if (posGUIData.getDialogData().getButtons() != PosGUIData.DIALOG_BUTTON_TYPE_NONE) {

            if ((posGUIData.getDialogData().getButtons() & PosGUIData.DIALOG_BUTTON_TYPE_OK) > 0) {
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        outPosGUIData.setData("1");
                        setAdataFromEditText();
                        close();
                    }
                });
            }

            if ((posGUIData.getDialogData().getButtons() & PosGUIData.DIALOG_BUTTON_TYPE_YES) > 0) {
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        outPosGUIData.setData("2");
                        setAdataFromEditText();
                        close();
                    }
                });
            }

            if ((posGUIData.getDialogData().getButtons() & PosGUIData.DIALOG_BUTTON_TYPE_CANCEL) > 0) {
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        outPosGUIData.setData("4");
                        setAdataFromEditText();
                        close();
                    }
                });
            }

            if ((posGUIData.getDialogData().getButtons() & PosGUIData.DIALOG_BUTTON_TYPE_NO) > 0) {
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        outPosGUIData.setData("8");
                        setAdataFromEditText();
                        close();
                    }
                });
            }
        }
    }

    /**
     * Only input mode creates editText, so only there does typed text replace adata; in select
     * mode adata keeps the chosen bitmask.
     */
    private void setAdataFromEditText() {
        if (editText != null) {
            outPosGUIData.setAdata(editText.getText().toString());
        }
    }

    /**
     * Dismisses first, then stops and clears the timer so a pending timeout task does nothing, and
     * reports the result last.
     */
    public void close() {

        if (alertDialog != null) alertDialog.dismiss();

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (handler != null) handler.OnResult(outPosGUIData);
    }

    private void ErrorDialog(AlertDialog.Builder builder) {
        builder.setTitle("Ошибка диалога");
        builder.setMessage("Диалог не задан");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                close();
            }
        });
    }

    /**
     * A cancel records "32" before close() reports it, then DialogFragment finishes its own cancel
     * handling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        outPosGUIData.setData("32");
        close();
        super.onCancel(dialog);
    }

    public void setDialogResult(IDialogResult dialogResult) {
        handler = dialogResult;
    }

    /**
     * Receives the same outPosGUIData instance each time close() runs.
     */
    public interface IDialogResult {
        void OnResult(PosGUIData result);
    }
}
