/*
 * Builds and shows the app's AlertDialogs with one shared look: every dialog uses the
 * CustomAlertDialog theme and gets the dialog_background window drawable once shown. The static
 * show* helpers are shortcuts that fill in one of two fluent builders and call show().
 * StandardDialogBuilder makes title, message and button dialogs, and CustomViewDialogBuilder makes
 * dialogs that inflate a layout. showChoiceDialog builds its list dialog directly. Builder setters
 * only store settings, a new AlertDialog is assembled in create(), and styling that needs the
 * dialog's views is deferred to an OnShowListener because those views exist only after the dialog
 * is shown.
 */
package com.selvifen.zoocast.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvifen.zoocast.R;

/**
 * 弹窗工具类
 * 统一管理App中的弹窗样式和行为
 */
public class DialogUtil {
    
    /**
     * 创建标准样式的Dialog
     */
    public static StandardDialogBuilder createStandardDialog(Context context) {
        // Returns a fresh builder on each call, so settings never carry over between dialogs.
        return new StandardDialogBuilder(context);
    }
    
    /**
     * 显示简单的信息弹窗
     */
    public static void showInfoDialog(Context context, String title, String message) {
        // Passing null text to setNegativeButton overrides the builder's default "取消". That leaves
        // a single "确定" button, which just dismisses the dialog.
        createStandardDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setNegativeButton(null, null)
                .show();
    }
    
    /**
     * 显示确认弹窗
     */
    public static void showConfirmDialog(Context context, String title, String message, 
                                       DialogInterface.OnClickListener onConfirm) {
        // The cancel button has a null listener, so tapping it only dismisses. onConfirm runs when
        // "确定" is tapped and receives the dialog and the button id.
        createStandardDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onConfirm)
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示确认弹窗（自定义按钮文字）
     */
    public static void showConfirmDialog(Context context, String title, String message, 
                                       String confirmText, DialogInterface.OnClickListener onConfirm) {
        // Same as the two-button confirm dialog, except the positive button shows confirmText. A
        // null confirmText removes the positive button entirely.
        createStandardDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, onConfirm)
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示确认弹窗（自定义按钮文字和取消回调）
     */
    public static void showConfirmDialog(Context context, String title, String message, 
                                       String confirmText, DialogInterface.OnClickListener onConfirm,
                                       Runnable onCancel) {
        // onCancel is wrapped in the negative button's listener, so it runs only when "取消" is
        // tapped, not when the dialog is closed by the back key or an outside tap.
        createStandardDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, onConfirm)
                .setNegativeButton("取消", (dialog, which) -> {
                    // The null check lets callers pass null for onCancel, which makes the button a
                    // plain dismiss.
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .show();
    }
    
    /**
     * 显示选择弹窗
     */
    public static void showChoiceDialog(Context context, String title, String message, 
                                      String[] items, DialogInterface.OnClickListener onItemClick) {
        // Built directly instead of through StandardDialogBuilder because it needs setItems for
        // the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        
        if (title != null) {
            builder.setTitle(title);
        }
        
        // The message is joined into the title rather than set with setMessage, so the title set
        // above is overwritten. For example, title "A" and message "B" give the title "A\nB", and
        // a null title gives just "B".
        if (message != null) {
            String fullTitle = title != null ? title + "\n" + message : message;
            builder.setTitle(fullTitle);
        }
        
        // onItemClick receives the tapped row's index as its which argument.
        builder.setItems(items, onItemClick);
        builder.setNegativeButton("取消", null);
        
        AlertDialog dialog = builder.create();
        
        // 设置弹窗背景和样式
        dialog.setOnShowListener(dialogInterface -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }
            
            // 设置标题颜色
            TextView titleView = dialog.findViewById(android.R.id.title);
            // findViewById can return null, so the color is applied only when the title view is
            // found. Unlike StandardDialogBuilder, text sizes and button colors are left to the
            // theme.
            if (titleView != null) {
                titleView.setTextColor(context.getResources().getColor(R.color.text_primary));
            }
        });
        
        // Nothing is returned, so callers cannot close this dialog from code. It closes on an item
        // tap or on cancel.
        dialog.show();
    }
    
    /**
     * 创建自定义视图弹窗构造器
     */
    public static CustomViewDialogBuilder createCustomViewDialog(Context context) {
        return new CustomViewDialogBuilder(context);
    }
    
    /**
     * 显示自定义视图弹窗（简化版）
     */
    public static AlertDialog showCustomViewDialog(Context context, int layoutResId) {
        // The defaults apply: the dialog can be cancelled by the back key and by an outside tap,
        // and there is no view callback. The shown dialog is returned so the caller can dismiss
        // it.
        return createCustomViewDialog(context)
                .setLayout(layoutResId)
                .show();
    }
    
    /**
     * 显示自定义视图弹窗（带配置）
     */
    public static AlertDialog showCustomViewDialog(Context context, int layoutResId, 
                                                  boolean cancelable, boolean canceledOnTouchOutside) {
        // If cancelable is false, create() also turns off outside-tap cancel, whatever
        // canceledOnTouchOutside says.
        return createCustomViewDialog(context)
                .setLayout(layoutResId)
                .setCancelable(cancelable)
                .setCanceledOnTouchOutside(canceledOnTouchOutside)
                .show();
    }
    
    /**
     * 显示自定义视图弹窗（带回调）
     */
    public static AlertDialog showCustomViewDialog(Context context, int layoutResId,
                                                  CustomViewDialogBuilder.OnViewCreatedListener onViewCreatedListener) {
        // The listener gets the inflated layout root once the dialog is shown, which is where
        // callers can find and bind its child views.
        return createCustomViewDialog(context)
                .setLayout(layoutResId)
                .setOnViewCreatedListener(onViewCreatedListener)
                .show();
    }
    
    /**
     * 显示自定义视图弹窗（完整配置）
     */
    public static AlertDialog showCustomViewDialog(Context context, int layoutResId,
                                                  boolean cancelable, boolean canceledOnTouchOutside,
                                                  CustomViewDialogBuilder.OnViewCreatedListener onViewCreatedListener) {
        // Combines the two previous overloads, and the same cancelable rule in create() applies.
        return createCustomViewDialog(context)
                .setLayout(layoutResId)
                .setCancelable(cancelable)
                .setCanceledOnTouchOutside(canceledOnTouchOutside)
                .setOnViewCreatedListener(onViewCreatedListener)
                .show();
    }
    
    /**
     * 显示权限申请弹窗
     */
    public static void showPermissionDialog(Context context, String title, String message, 
                                          String ok, String cancel,
                                          DialogInterface.OnClickListener onOk,
                                          DialogInterface.OnClickListener onCancel) {
        // Both button texts come from the caller. A null ok or cancel text drops that button, and
        // a null listener makes it only dismiss.
        createStandardDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, onOk)
                .setNegativeButton(cancel, onCancel)
                .show();
    }
    
    /**
     * 显示Toast
     */
    public static void showToast(Context context, String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 标准Dialog构建器
     */
    public static class StandardDialogBuilder {
        /**
         * Used both to build the dialog and, later inside the show listener, to resolve colors, so
         * it is held for the builder's lifetime.
         */
        private Context context;
        private String title;
        private String message;
        /**
         * These defaults give every standard dialog "确定" and "取消" buttons unless a setter replaces
         * them. Setting a text to null removes that button.
         */
        private String positiveText = "确定";
        private String negativeText = "取消";
        /**
         * Has no default, so the neutral button appears only after setNeutralButton is called with
         * non-null text.
         */
        private String neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        
        public StandardDialogBuilder(Context context) {
            this.context = context;
        }
        
        public StandardDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public StandardDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        /**
         * Replaces the text and the listener together, so passing a null listener clears any
         * earlier one.
         */
        public StandardDialogBuilder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }
        
        public StandardDialogBuilder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }
        
        public StandardDialogBuilder setNeutralButton(String neutralText, DialogInterface.OnClickListener listener) {
            this.neutralText = neutralText;
            this.neutralListener = listener;
            return this;
        }
        
        /**
         * Assembles a new AlertDialog from the stored fields. Each call makes a separate dialog,
         * so one builder can produce several.
         */
        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
            
            if (title != null) {
                builder.setTitle(title);
            }
            
            if (message != null) {
                builder.setMessage(message);
            }
            
            // Both branches add the button, so in effect a button exists exactly when its text is
            // non-null. A null listener makes the click only dismiss.
            if (positiveText != null && positiveListener != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            } else if (positiveText != null) {
                builder.setPositiveButton(positiveText, null);
            }
            
            // negativeText defaults to "取消", so every standard dialog gets a cancel button unless
            // the text is set to null, as showInfoDialog does.
            if (negativeText != null && negativeListener != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            } else if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            
            // The same rule applies to the neutral button, which is off by default.
            if (neutralText != null && neutralListener != null) {
                builder.setNeutralButton(neutralText, neutralListener);
            } else if (neutralText != null) {
                builder.setNeutralButton(neutralText, null);
            }
            
            AlertDialog dialog = builder.create();
            
            // 统一设置弹窗样式
            dialog.setOnShowListener(dialogInterface -> {
                // Runs after the dialog is shown, when its window and its title, message and
                // button views exist. Looking these up before show would find nothing.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
                }
                
                // 设置标题颜色
                TextView titleView = dialog.findViewById(android.R.id.title);
                if (titleView != null) {
                    titleView.setTextColor(context.getResources().getColor(R.color.text_primary));
                    // setTextSize(float) uses sp units, so 18 here and 14 below scale with the
                    // user's font setting.
                    titleView.setTextSize(18);
                }
                
                // 设置消息颜色
                TextView messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextColor(context.getResources().getColor(R.color.text_primary));
                    messageView.setTextSize(14);
                }
                
                // 设置按钮颜色
                if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    // getButton returns null for buttons that were not added, hence the checks.
                    // All buttons present share theme_primary.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(context.getResources().getColor(R.color.theme_primary));
                }
                if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(context.getResources().getColor(R.color.theme_primary));
                }
                if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                            .setTextColor(context.getResources().getColor(R.color.theme_primary));
                }
            });
            
            // The returned dialog is not yet shown, and its styling is applied only when it is.
            return dialog;
        }
        
        /**
         * Each call builds and shows a new dialog. It returns nothing, so call create() when a
         * handle is needed to dismiss the dialog later.
         */
        public void show() {
            AlertDialog dialog = create();
            dialog.show();
        }
    }
    
    /**
     * 自定义视图弹窗构建器
     */
    public static class CustomViewDialogBuilder {
        private Context context;
        /**
         * 0 means no layout, in which case no view is set and customView stays null.
         */
        private int layoutResId;
        /**
         * Holds the view inflated by the most recent create(), and is replaced on each call.
         */
        private View customView;
        /**
         * Both default to true. create() combines them, so outside-tap cancel also requires
         * cancelable.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private DialogInterface.OnDismissListener onDismissListener;
        
        /**
         * 视图创建完成回调接口
         */
        public interface OnViewCreatedListener {
            void onViewCreated(View view);
        }
        
        /**
         * Called from the show listener with customView, after the window background has been set.
         */
        private OnViewCreatedListener onViewCreatedListener;
        
        public CustomViewDialogBuilder(Context context) {
            this.context = context;
        }
        
        public CustomViewDialogBuilder setLayout(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }
        
        public CustomViewDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }
        
        public CustomViewDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        
        public CustomViewDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
        
        public CustomViewDialogBuilder setOnViewCreatedListener(OnViewCreatedListener listener) {
            this.onViewCreatedListener = listener;
            return this;
        }
        
        /**
         * Like the standard builder, this builds a new dialog on each call, and here the layout is
         * inflated anew as well.
         */
        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
            
            // A zero id skips inflation, leaving a dialog with only the theme and the background.
            if (layoutResId != 0) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with no parent, so layout params on its root element are
                // not applied.
                customView = inflater.inflate(layoutResId, null);
                builder.setView(customView);
            }
            
            AlertDialog dialog = builder.create();
            // Dialog.setCanceledOnTouchOutside(true) also turns cancelable back on, so a dialog
            // that is not cancelable is never closed by an outside tap either.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
            
            // 统一设置弹窗样式
            dialog.setOnShowListener(dialogInterface -> {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
                }
                // 回调通知视图已创建
                if (onViewCreatedListener != null && customView != null) {
                    // Fires on every show of this dialog, and never when no layout was set.
                    onViewCreatedListener.onViewCreated(customView);
                }
            });
            
            // The dismiss listener is attached only when one was provided.
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            
            return dialog;
        }
        
        /**
         * 显示弹窗
         */
        public AlertDialog show() {
            // Returning the shown dialog lets callers dismiss it later or look up its views.
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
        
        /**
         * 获取自定义视图
         */
        public View getCustomView() {
            // Null before create() has run or when layoutResId is 0. After several create calls it
            // is the view from the latest one.
            return customView;
        }
    }
}
