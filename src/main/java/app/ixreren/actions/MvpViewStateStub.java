package app.ixreren.actions;

import moxy.MvpView;
import moxy.viewstate.MvpViewState;

/**
 * Empty view state typed to Object; adds nothing beyond MvpViewState.
 */
public final class MvpViewStateStub extends MvpViewState<Object> implements MvpView {
}
