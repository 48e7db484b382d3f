/*
 * Records each ShareView call as a Moxy view command so that views attached later, such as after
 * recreation, still receive the calls the state keeps. Every interface method follows the same
 * pattern: build the command, hand it to viewCommands.beforeApply so the state stores it according
 * to its strategy, then, only if a view is attached, call the same method on each attached view
 * and report afterApply. With no view attached the command stays queued and its apply() replays it
 * on the next attach. Most commands use OneExecutionStateStrategy, which drops them after one
 * delivery; finish and toButtonsState use AddToEndSingleStrategy, which keeps only the latest
 * instance and replays it on each attach.
 */
package app.share.ui;

import android.os.Bundle;

import files.PdfFile;
import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

public final class ShareViewState extends MvpViewState<ShareView> implements ShareView {
    /**
     * Carries the error so a view attached after the call still gets displayError with the same
     * Throwable; it is executed once and then discarded.
     */
    public final class DisplayErrorCommand extends ViewCommand<ShareView> {
        public final Throwable error;

        @Override
        public final void apply(ShareView shareView) {
            shareView.displayError(this.error);
        }

        public DisplayErrorCommand(Throwable error) {
            super("displayError", OneExecutionStateStrategy.class);
            this.error = error;
        }
    }

    /**
     * afterApply runs only when views received the call, so an error raised with no view attached
     * is delivered on the next attach instead of being lost.
     */
    @Override
    public final void displayError(Throwable error) {
        DisplayErrorCommand displayErrorCommand = new DisplayErrorCommand(error);
        this.viewCommands.beforeApply(displayErrorCommand);
        if (!hasNotView()) {
            for (ShareView displayError : this.views) {
                displayError.displayError(error);
            }
            this.viewCommands.afterApply(displayErrorCommand);
        }
    }

    /**
     * Tag and strategy come from the caller; finish() passes AddToEndSingleStrategy, so the
     * request stays in the state and is replayed to every view that attaches afterwards.
     */
    public final class FinishCommand extends ViewCommand<ShareView> {
        @Override
        public final void apply(ShareView shareView) {
            shareView.finish();
        }

        public FinishCommand(String str, Class cls) {
            super(str, cls);
        }
    }

    @Override
    public final void finish() {
        FinishCommand finishCommand = new FinishCommand("finish", AddToEndSingleStrategy.class);
        this.viewCommands.beforeApply(finishCommand);
        if (!hasNotView()) {
            for (ShareView finish : this.views) {
                finish.finish();
            }
            this.viewCommands.afterApply(finishCommand);
        }
    }

    /**
     * Created with OneExecutionStateStrategy in init(), so initialisation is delivered once,
     * either directly or on the next attach, and then removed.
     */
    public final class InitCommand extends ViewCommand<ShareView> {
        @Override
        public final void apply(ShareView shareView) {
            shareView.init();
        }

        public InitCommand(String str, Class cls) {
            super(str, cls);
        }
    }

    @Override
    public final void init() {
        InitCommand initCommand = new InitCommand("init", OneExecutionStateStrategy.class);
        this.viewCommands.beforeApply(initCommand);
        if (!hasNotView()) {
            for (ShareView init : this.views) {
                init.init();
            }
            this.viewCommands.afterApply(initCommand);
        }
    }

    /**
     * The constructor takes the event name first and the Bundle second, the reverse of
     * logEvent(Bundle, String); apply() restores the interface order.
     */
    public final class LogEventCommand extends ViewCommand<ShareView> {
        public final String eventName;
        public final Bundle extras;

        @Override
        public final void apply(ShareView shareView) {
            shareView.logEvent(this.extras, this.eventName);
        }

        public LogEventCommand(String str, Bundle bundle) {
            super("logEvent", OneExecutionStateStrategy.class);
            this.eventName = str;
            this.extras = bundle;
        }
    }

    /**
     * Arguments are swapped when building the command to match LogEventCommand's constructor
     * order.
     */
    @Override
    public final void logEvent(Bundle bundle, String str) {
        LogEventCommand logEventCommand = new LogEventCommand(str, bundle);
        this.viewCommands.beforeApply(logEventCommand);
        if (!hasNotView()) {
            for (ShareView logEvent : this.views) {
                logEvent.logEvent(bundle, str);
            }
            this.viewCommands.afterApply(logEventCommand);
        }
    }

    /**
     * OpenFileCommand, SaveFileCommand and ShareFileAndFinishCommand each keep the PdfFile they
     * were created with and are one-shot, so a file action is not replayed to views that attach
     * after it was delivered.
     */
    public final class OpenFileCommand extends ViewCommand<ShareView> {
        public final PdfFile file;

        @Override
        public final void apply(ShareView shareView) {
            shareView.openFile(this.file);
        }

        public OpenFileCommand(PdfFile pdfFile) {
            super("openFile", OneExecutionStateStrategy.class);
            this.file = pdfFile;
        }
    }

    @Override
    public final void openFile(PdfFile pdfFile) {
        OpenFileCommand openFileCommand = new OpenFileCommand(pdfFile);
        this.viewCommands.beforeApply(openFileCommand);
        if (!hasNotView()) {
            for (ShareView openFile : this.views) {
                openFile.openFile(pdfFile);
            }
            this.viewCommands.afterApply(openFileCommand);
        }
    }

    public final class SaveFileCommand extends ViewCommand<ShareView> {
        public final PdfFile file;

        @Override
        public final void apply(ShareView shareView) {
            shareView.saveFile(this.file);
        }

        public SaveFileCommand(PdfFile pdfFile) {
            super("saveFile", OneExecutionStateStrategy.class);
            this.file = pdfFile;
        }
    }

    @Override
    public final void saveFile(PdfFile pdfFile) {
        SaveFileCommand saveFileCommand = new SaveFileCommand(pdfFile);
        this.viewCommands.beforeApply(saveFileCommand);
        if (!hasNotView()) {
            for (ShareView saveFile : this.views) {
                saveFile.saveFile(pdfFile);
            }
            this.viewCommands.afterApply(saveFileCommand);
        }
    }

    public final class ShareFileAndFinishCommand extends ViewCommand<ShareView> {
        public final PdfFile file;

        @Override
        public final void apply(ShareView shareView) {
            shareView.shareFileAndFinish(this.file);
        }

        public ShareFileAndFinishCommand(PdfFile pdfFile) {
            super("shareFileAndFinish", OneExecutionStateStrategy.class);
            this.file = pdfFile;
        }
    }

    @Override
    public final void shareFileAndFinish(PdfFile pdfFile) {
        ShareFileAndFinishCommand shareFileAndFinishCommand = new ShareFileAndFinishCommand(pdfFile);
        this.viewCommands.beforeApply(shareFileAndFinishCommand);
        if (!hasNotView()) {
            for (ShareView shareFileAndFinish : this.views) {
                shareFileAndFinish.shareFileAndFinish(pdfFile);
            }
            this.viewCommands.afterApply(shareFileAndFinishCommand);
        }
    }

    /**
     * Uses AddToEndSingleStrategy like finish, so the buttons state is re-applied to each newly
     * attached view, with earlier copies of this command replaced.
     */
    public final class ToButtonsStateCommand extends ViewCommand<ShareView> {
        @Override
        public final void apply(ShareView shareView) {
            shareView.toButtonsState();
        }

        public ToButtonsStateCommand(String str, Class cls) {
            super(str, cls);
        }
    }

    @Override
    public final void toButtonsState() {
        ToButtonsStateCommand toButtonsStateCommand = new ToButtonsStateCommand("toButtonsState", AddToEndSingleStrategy.class);
        this.viewCommands.beforeApply(toButtonsStateCommand);
        if (!hasNotView()) {
            for (ShareView buttonsState : this.views) {
                buttonsState.toButtonsState();
            }
            this.viewCommands.afterApply(toButtonsStateCommand);
        }
    }
}
