package app.ixreren.actions;

import moxy.MvpView;
import moxy.viewstate.MvpViewState;

/**
 * Empty view state typed to MvpView; adds nothing beyond MvpViewState.
 */
public final class MvpViewStateStub extends MvpViewState<MvpView> implements MvpView {
}
