/*
 * Lets the game's text fields use the Android soft keyboard through a hidden one-pixel EditText
 * attached to the current Activity. apply and hide post their work to the UI thread and record a
 * field generation that stamps every event. A hides counter lets delayed show and fullscreen
 * callbacks drop out once a hide has happened. In text modes, edits become E snapshots holding the
 * selection and the whole text, Done or Enter becomes A, and navigation keys become K. In raw mode
 * a custom connection turns composing, commits and deletions into T and K events, and the render
 * thread collects everything through drain.
 */
package com.draretec.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Soft keyboard bridge: a hidden one-pixel EditText holds the real IME
 * session for the game's focused text field. In text modes its buffer mirrors
 * the field and edits are reported as whole-buffer snapshots; in raw mode
 * keystrokes and typed text are reported one by one. Everything goes through
 * one FIFO the render thread drains. After the IME closes, fullscreen is
 * re-asserted.
 */
public final class TextMirror {

    /**
     * Mode codes passed to apply. Any value other than RAW or PLAIN is configured as prose: a
     * plain text class without the no-suggestions flag.
     */
    private static final int RAW = 0, PLAIN = 1, PROSE = 2;

    /**
     * The UI thread appends to this list and the render thread drains it. Every access holds the
     * class lock, which the static synchronized methods also take.
     */
    private static final ArrayList<String> queue = new ArrayList<>();
    /**
     * When the queue is full the oldest event is dropped, so a stalled render thread loses the
     * earliest events instead of the list growing without limit.
     */
    private static final int QUEUE_CAP = 256;

    private TextMirror() {}

    /** Focus a field: configure the mirror, optionally sync its text and
        selection, and optionally show the keyboard. */
    public static void apply(Activity act, int gen, int mode, boolean multi,
            int maxLen, boolean sync, String text, int ss, int se,
            boolean show) {
        // Any throwable is turned into an X event carrying its text, so the render thread sees the
        // failure instead of it escaping on the UI thread.
        act.runOnUiThread(() -> {
            try {
                applyOnUi(act, gen, mode, multi, maxLen, sync, text, ss, se, show);
            } catch (Throwable t) {
                enqueue("X" + t);
            }
        });
    }

    /** Hide the keyboard and release the mirror's focus. */
    public static void hide(Activity act, int gen) {
        act.runOnUiThread(() -> {
            try {
                hideOnUi(act, gen);
            } catch (Throwable t) {
                enqueue("X" + t);
            }
        });
    }

    /** Render thread: next batch of pending events, or null. */
    public static String[] drain() {
        // This is the same monitor the static synchronized enqueue methods lock, so draining
        // cannot interleave with an append.
        synchronized (TextMirror.class) {
            if (queue.isEmpty()) return null;
            // Returns the events in arrival order and empties the queue, so each event is
            // delivered once.
            String[] r = queue.toArray(new String[0]);
            queue.clear();
            return r;
        }
    }

    private static synchronized void enqueue(String msg) {
        // Removing index 0 shifts the whole list, a cost bounded by QUEUE_CAP.
        if (queue.size() >= QUEUE_CAP) queue.remove(0);
        queue.add(msg);
    }

    private static synchronized void enqueueEdit(int gen, String msg) {
        int last = queue.size() - 1;
        // Only the last entry is checked. The trailing space keeps gen 5 from matching an entry
        // for gen 55. A K or A event in between stops the merge, so the order of events is kept.
        if (last >= 0 && queue.get(last).startsWith("E" + gen + " ")) {
            queue.set(last, msg); // freshest state wins; backlog stays flat
        } else {
            enqueue(msg);
        }
    }

    /**
     * The single mirror view and the Activity it was added to; both are read and written only on
     * the UI thread.
     */
    private static Editor view;
    private static Activity owner;
    /**
     * Events are stamped with this value at the moment they are enqueued, so they carry the most
     * recently applied or hidden generation.
     */
    private static int gen;
    private static int hides; // bumped on every hide; pending shows check it

    private static InputMethodManager imm(Context ctx) {
        return (InputMethodManager)
            ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static Editor editor(Activity act) {
        // A different Activity gets a new mirror. The old one is first detached from its parent so
        // it no longer sits in the previous window.
        if (view == null || owner != act) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            owner = act;
            view = new Editor(act);
            // A 1x1 view pinned to the top-left corner; with transparent text and no cursor it can
            // hold focus without being seen.
            act.addContentView(view, new FrameLayout.LayoutParams(1, 1,
                Gravity.TOP | Gravity.START));
        }
        return view;
    }

    private static void applyOnUi(Activity act, int g, int mode, boolean multi,
            int maxLen, boolean sync, String text, int ss, int se, boolean show) {
        // The generation is updated first, so any event raised from here on carries the new
        // field's number.
        gen = g;
        Editor v = editor(act);
        boolean restart = false;
        // suppress keeps the setText and setSelection below from coming back as E snapshots of the
        // game's own text. The finally block restores it even if a step throws.
        ++v.suppress;
        try {
            // inputType and imeOptions are read by the IME only when a connection starts, so a
            // change of mode or of multiline forces restartInput.
            restart = v.mode != mode || v.multiline != multi;
            if (restart) v.configure(mode, multi);
            v.maxLen = maxLen;
            // Raw mode has no buffer to mirror, so text and selection are ignored there.
            if (sync && mode != RAW) {
                if (!v.getText().toString().equals(text)) {
                    v.setText(text);
                    restart = true; // IME composings keyed to content: hard reset
                }
                int len = v.getText().length();
                // The selection is clamped to the buffer, e.g. ss 7 and se -1 on five characters
                // give 5 and 0.
                int s = Math.max(0, Math.min(ss, len));
                int e = Math.max(0, Math.min(se, len));
                Editable ed = v.getText();
                // The selection is set only when it differs, which avoids redundant selection
                // updates when the game echoes the current one.
                if (Selection.getSelectionStart(ed) != s || Selection.getSelectionEnd(ed) != e) {
                    v.setSelection(s, e);
                }
            }
        } finally {
            --v.suppress;
        }
        // Focusability is re-armed here because hideOnUi turns it off, and requestFocus fails on a
        // view that cannot take focus.
        if (!v.isFocused()) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
        // restartInput runs after focus is requested, so the new connection is built for the
        // focused mirror.
        if (restart) imm(act).restartInput(v);
        if (!show) return;
        // Snapshot of the hide counter. Any hide before the posted callbacks run changes it and
        // cancels them.
        int race = hides;
        // Posted so the show runs after the focus change and the input restart have been handled
        // on the UI thread.
        v.post(() -> {
            try {
                if (hides != race || !v.isFocused()) return; // dismissed since
                // showSoftInput returns false when the request is not accepted. The
                // insets-controller route exists only from API 30.
                if (!imm(act).showSoftInput(v, 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Fallback when the IMM call is refused.
                    WindowInsetsController wic = v.getWindowInsetsController();
                    if (wic != null) wic.show(WindowInsets.Type.ime());
                }
                // Re-assert fullscreen shortly after the keyboard opens.
                v.postDelayed(() -> {
                    try {
                        // Checked again after the delay: a hide in the meantime skips this,
                        // because hideOnUi schedules its own call.
                        if (hides == race) Immersive.install(act);
                    } catch (Throwable t) {
                        // best effort
                    }
                }, 400);
            } catch (Throwable t) {
                // Failures in the posted show are reported as X events, the same way apply reports
                // them.
                enqueue("X" + t);
            }
        });
    }

    private static void hideOnUi(Activity act, int g) {
        gen = g;
        // The counter is bumped before the early return, so pending shows are cancelled even when
        // this Activity has no mirror.
        ++hides;
        if (view == null || owner != act) return;
        imm(act).hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Hand focus back to the content view so hardware keys reach it.
        ViewGroup content = act.findViewById(android.R.id.content);
        // The content frame's first child is taken as the game's view. The mirror is excluded in
        // case it is that child.
        View target = content.getChildAt(0);
        if (target != null && target != view) {
            // The focus highlight is turned off so taking focus draws nothing over the game.
            target.setDefaultFocusHighlightEnabled(false);
            target.setFocusable(true);
            target.setFocusableInTouchMode(true);
            target.requestFocus();
        }
        // The mirror stays unfocusable until the next applyOnUi re-arms it.
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
        view.clearFocus();
        // Immersive.install runs now and again 400 ms later unless another hide happens in
        // between. apply does not bump hides, so it does not cancel the repeat.
        Immersive.install(act);
        int race = hides;
        view.postDelayed(() -> {
            try {
                if (hides == race) Immersive.install(act);
            } catch (Throwable t) {
                // best effort
            }
        }, 400);
    }

    private static int codePoints(CharSequence s, int a, int b) {
        // Counts Unicode code points, so a surrogate pair such as an emoji uses one unit of
        // maxLen, not two.
        return Character.codePointCount(s, a, b);
    }

    /**
     * Returning false from onCreateActionMode stops the selection and insertion toolbars from
     * starting at all.
     */
    private static final ActionMode.Callback NO_ACTION_MODE =
        new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode m, MenuItem i) {
                return false;
            }
            public void onDestroyActionMode(ActionMode m) {}
        };

    private static final class Editor extends EditText {
        /**
         * -1 matches none of the mode codes, so the first applyOnUi calls configure and restarts
         * input.
         */
        int mode = -1;
        boolean multiline;
        int maxLen = Integer.MAX_VALUE;
        /**
         * A nesting counter; report stays silent while it is above zero.
         */
        int suppress;
        /**
         * Stays false until the constructor ends, because the EditText constructor can already
         * call onSelectionChanged before this class's setup is done.
         */
        private boolean ready;

        Editor(Context ctx) {
            super(ctx);
            setBackground(null);
            setPadding(0, 0, 0, 0);
            // Fully transparent text and highlight, together with the hidden cursor, keep the
            // focused mirror invisible.
            setTextColor(Color.TRANSPARENT);
            setHighlightColor(Color.TRANSPARENT);
            setCursorVisible(false);
            setHorizontallyScrolling(true);
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            setSaveEnabled(false);
            // The mirror is invisible: no text toolbar over the game.
            setLongClickable(false);
            setCustomSelectionActionModeCallback(NO_ACTION_MODE);
            setCustomInsertionActionModeCallback(NO_ACTION_MODE);
            setFocusable(false);
            setFocusableInTouchMode(false); // armed by applyOnUi; see hideOnUi
            // Every edit passes through cap, which trims insertions to maxLen.
            setFilters(new InputFilter[] { this::cap });
            addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // Each text change reports a snapshot. Moves of the selection alone report
                    // from onSelectionChanged.
                    report();
                }
            });
            setOnEditorActionListener((v, actionId, event) -> {
                // In text modes an editor action submits the field. Returning true consumes the
                // action in raw mode too, where nothing is enqueued. A plain Enter key (IME_NULL)
                // on a multi-line text field is left to the EditText, which inserts a newline. A
                // hardware Enter comes down and up; only the down submits.
                if (mode != RAW && multiline && actionId == EditorInfo.IME_NULL) return false;
                if (mode != RAW && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                    enqueue("A" + gen);
                return true;
            });
            ready = true;
        }

        /** Length filter counting code points against maxLen. */
        private CharSequence cap(CharSequence src, int s, int e,
                Spanned dst, int dstart, int dend) {
            // outside is the room left beside the kept part of dst. E.g. with maxLen 5 and dst
            // abcd with ab being replaced, cd stays (2 code points), so 3 may be added, and src
            // xyzw is cut to xyz.
            int outside = maxLen - (codePoints(dst, 0, dstart)
                + codePoints(dst, dend, dst.length()));
            int add = codePoints(src, s, e);
            // Returning null accepts the source unchanged; returning an empty string rejects it.
            if (add <= outside) return null;
            if (outside <= 0) return "";
            // The cut is counted in code points so a surrogate pair is never split.
            int cut = Character.offsetByCodePoints(src, s, outside);
            return src.subSequence(s, cut);
        }

        void configure(int newMode, boolean multi) {
            mode = newMode;
            multiline = multi;
            int type;
            if (newMode == RAW) {
                type = InputType.TYPE_NULL;
            } else if (newMode == PLAIN) {
                type = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            } else {
                type = InputType.TYPE_CLASS_TEXT;
            }
            if (newMode != RAW && multi) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            setInputType(type);
            setImeOptions(imeOptions());
            // Set again because setInputType adjusts single-line state, which also changes
            // horizontal scrolling.
            setHorizontallyScrolling(true);
            // Raw mode mirrors nothing, so any text left from a text mode is cleared. applyOnUi
            // calls this under suppress.
            if (newMode == RAW) setText("");
        }

        private int imeOptions() {
            // Single-line text fields get a Done action; the IME never
            // takes over the screen.
            if (mode != RAW && !multiline)
                return EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            return EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        }

        private void report() {
            // Silent during construction, while applyOnUi writes the game's own values, and in raw
            // mode.
            if (!ready || suppress > 0) return;
            if (mode == RAW) return;
            Editable ed = getText();
            // The offsets are UTF-16 indices into the text that follows. E.g. for gen 5 with ab
            // typed and the cursor at its end, the event is E5 2 2, a newline, then ab.
            int s = Selection.getSelectionStart(ed);
            int e = Selection.getSelectionEnd(ed);
            // Coalesced with a still-pending snapshot of the same field.
            enqueueEdit(gen, "E" + gen + " " + s + " " + e + "\n" + ed);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            report();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // The mode is checked when a connection is created, so a mode change reaches the IME
            // through the restartInput in applyOnUi.
            if (mode == RAW) {
                // Raw capture: no editable buffer, every input is forwarded.
                outAttrs.inputType = InputType.TYPE_NULL;
                outAttrs.imeOptions = imeOptions();
                return new RawConnection(this);
            }
            // Stock EditText connection, with navigation and submit keys
            // intercepted.
            InputConnection base = super.onCreateInputConnection(outAttrs);
            // The stock connection is kept, but its sendKeyEvent is routed through the checks
            // below.
            return base == null ? null : new EditorConnection(base);
        }

        private final class EditorConnection extends InputConnectionWrapper {
            EditorConnection(InputConnection base) {
                super(base, true);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                int kc = event.getKeyCode();
                // Enter on a single-line field submits it.
                boolean submit = (kc == KeyEvent.KEYCODE_ENTER
                        || kc == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && !multiline;
                String key = keyName(event);
                // Keys that are neither go to the EditText itself, so letters and backspace still
                // edit the buffer.
                if (!submit && key == null) {
                    return Editor.this.dispatchKeyEvent(event);
                }
                // Only key-down is enqueued and key-up is swallowed, so each press gives one
                // event, e.g. Shift+Tab gives K5 stab.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    enqueue(submit ? "A" + gen : "K" + gen + " " + key);
                }
                return true;
            }
        }

        private static String keyName(KeyEvent e) {
            // Keys named here are taken from the editor and sent to the game by name; null leaves
            // the key to the EditText.
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: return "up";
                case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
                case KeyEvent.KEYCODE_TAB:
                    return e.isShiftPressed() ? "stab" : "tab";
                case KeyEvent.KEYCODE_ESCAPE: return "esc";
                case KeyEvent.KEYCODE_PAGE_UP: return "pgup";
                case KeyEvent.KEYCODE_PAGE_DOWN: return "pgdn";
                default: return null;
            }
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Claims to be a text editor so the IME connects even in raw mode, where the input
            // type is TYPE_NULL.
            return true;
        }

        /**
         * Raw capture: deletions become 'K' events and typed text 'T' events;
         * composing text is tracked so only its changes are sent.
         */
        private final class RawConnection extends BaseInputConnection {
            /**
             * The text already sent for the current composition, so each update sends only what
             * changed.
             */
            private String composing = "";

            RawConnection(View v) {
                super(v, false); // no fake editable
            }

            private void morph(String next) {
                // Send only the difference between the previous composing
                // text and the next: backspaces for the dropped tail, then
                // the new tail.
                int p = 0;
                // Walks matching code points from the start. E.g. composing help and next hex stop
                // at p 2, which sends two bksp and then T x; composing hel and next help send only
                // T p.
                while (p < composing.length() && p < next.length()) {
                    int a = composing.codePointAt(p);
                    if (a != next.codePointAt(p)) break;
                    p += Character.charCount(a);
                }
                int bksp = composing.codePointCount(p, composing.length());
                for (int i = 0; i < bksp; ++i) enqueue("K" + gen + " bksp");
                if (p < next.length()) enqueue("T" + gen + "\n" + next.substring(p));
                composing = next;
            }

            @Override
            public boolean setComposingText(CharSequence text, int cursor) {
                morph(text == null ? "" : text.toString());
                return true;
            }

            @Override
            public boolean commitText(CharSequence text, int cursor) {
                morph(text == null ? "" : text.toString());
                // A commit sends the difference from the composing text, then ends the composition
                // so the next text starts fresh.
                composing = "";
                return true;
            }

            @Override
            public boolean finishComposingText() {
                // Ending the composition sends nothing, because its text has already gone out as T
                // events.
                composing = "";
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // Each unit becomes one key event, e.g. before 2 and after 1 give bksp, bksp, del.
                for (int i = 0; i < before; ++i) enqueue("K" + gen + " bksp");
                for (int i = 0; i < after; ++i) enqueue("K" + gen + " del");
                return true;
            }

            @Override
            public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                // Code-point counts are passed through unchanged, so both variants send one key
                // per unit.
                return deleteSurroundingText(before, after);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent e) {
                // ACTION_MULTIPLE with characters carries a string rather than a single key, and
                // it becomes one T event. Other keys go to BaseInputConnection, which dispatches
                // them to the view.
                if (e.getAction() == KeyEvent.ACTION_MULTIPLE) {
                    String s = e.getCharacters();
                    if (s != null) {
                        enqueue("T" + gen + "\n" + s);
                        return true;
                    }
                }
                return super.sendKeyEvent(e);
            }
        }
    }
}
