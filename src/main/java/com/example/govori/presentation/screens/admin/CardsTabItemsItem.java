/*
 * Draws one cell of a lazy card grid: invoke takes a position, fetches that Card from items and
 * picks one of two layouts from the fields fixed at construction. With hasActiveSet true the card
 * sits inside a SwipeToDismiss that allows both swipe directions, and its confirmation callback
 * reads remembered states, so it sees the latest availability flags. Otherwise a plain
 * CardGridItem gets six remembered action handlers, plus click and long-click handlers that exist
 * only under CUSTOM_ORDER sorting. On every path each startReplaceGroup is paired with an
 * endReplaceGroup, and remembered values are read in a fixed order, so the composer can match
 * slots between passes.
 */
package com.example.govori.presentation.screens.admin;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.material.DismissDirection;
import androidx.compose.material.DismissState;
import androidx.compose.material.SwipeToDismissKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.example.govori.domain.model.Card;
import com.example.govori.ui.composables.CardGridItemKt;
import com.example.govori.ui.screens.CardSortMethod;

import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class CardsTabItemsItem extends Lambda<Unit>
        implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {

    /**
     * Set of ids tested with contains(card.getId()) to derive isInActiveSet; a match relies on the
     * id's equals and hashCode.
     */
    final HashSet activeSetIds;

    final AdminScreenActions actions;

    /**
     * Passed unchanged both to CardGridItem and to the swipe content.
     */
    final List categories;

    /**
     * CUSTOM_ORDER enables the click and long-click handlers in the plain layout; the swipe layout
     * passes the value on to its content.
     */
    final CardSortMethod cardSortMethod;

    /**
     * Chooses the layout: true gives the swipe-to-dismiss wrapper, false the plain grid item.
     */
    final boolean hasActiveSet;

    /**
     * Read by position and cast to Card, so every element must be a Card and each index must lie
     * within the list's size.
     */
    final List items;

    /**
     * Reaches the dismiss callback as remembered state and also goes directly to the swipe
     * content.
     */
    final boolean showUnavailableCardsInActiveSet;

    /**
     * Ids tested the same way to derive isUnavailable, which is used only by the swipe layout; the
     * plain layout reads card.getUnavailableNow() instead.
     */
    final HashSet unavailableIds;

    public CardsTabItemsItem(List items, HashSet unavailableIds, HashSet activeSetIds, boolean hasActiveSet,
            boolean showUnavailableCardsInActiveSet, AdminScreenActions actions, CardSortMethod cardSortMethod,
            List categories) {
        // Arity 4, matching the Function4 interface.
        super(4);
        this.items = items;
        this.unavailableIds = unavailableIds;
        this.activeSetIds = activeSetIds;
        this.hasActiveSet = hasActiveSet;
        this.showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet;
        this.actions = actions;
        this.cardSortMethod = cardSortMethod;
        this.categories = categories;
    }

    @Override
    public Unit invoke(LazyGridItemScope lazyGridItemScope, Integer index, Composer composer, Integer changed) {
        // Unboxes both Integer arguments before delegating, so a null index or changed value fails
        // here.
        invoke(lazyGridItemScope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(final LazyGridItemScope lazyGridItemScope, final int index, Composer composer, int changed) {
        int dirty;
        // When the caller leaves both scope bits (mask 6) clear, the composer compares the scope
        // and records 4 if it changed or 2 if not; otherwise the caller's bits are kept as given.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(lazyGridItemScope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Same for the index in the 0x30 bits, recording 32 or 16; for changed = 0, an unchanged
        // scope and a new index, dirty becomes 2 | 32 = 34.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip when neither the scope nor the index changed
        if (!composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            // Leaves the previously composed cell in place and returns without reading items.
            composer.skipToGroupEnd();
            return;
        }
        // Tracing runs only while a trace is being recorded, and the end call at the bottom is
        // guarded the same way, so start and end stay paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)");
        }

        final Card card = (Card) this.items.get(index);
        // Outer group for the whole cell; it is closed after either branch, before the trace end.
        composer.startReplaceGroup(-722017729);
        // Both flags come from the id sets, not from the card itself.
        final boolean isUnavailable = this.unavailableIds.contains(card.getId());
        final boolean isInActiveSet = this.activeSetIds.contains(card.getId());
        // Stays null unless the plain layout runs under CUSTOM_ORDER; the swipe layout never reads
        // it.
        Function0 onLongClick = null;

        if (this.hasActiveSet) {
            composer.startReplaceGroup(-721902503);
            // rememberUpdatedState keeps one State per slot and refreshes its value on each pass,
            // so the callback built below can read current flags even when it is not rebuilt.
            State unavailableState = SnapshotStateKt.rememberUpdatedState(isUnavailable, composer, 0);
            State inActiveSetState = SnapshotStateKt.rememberUpdatedState(isInActiveSet, composer, 0);
            State showUnavailableState = SnapshotStateKt.rememberUpdatedState(this.showUnavailableCardsInActiveSet, composer, 0);

            composer.startReplaceGroup(-1224400529);
            // Uses | rather than || so every changed() call runs on every pass in the same order,
            // since a short circuit would skip values the composer compares next time. A change in
            // any state, in the actions instance or in the card rebuilds the callback.
            boolean invalid = composer.changed(showUnavailableState) | composer.changed(inActiveSetState)
                    | composer.changed(unavailableState) | composer.changedInstance(this.actions) | composer.changed(card);
            Object remembered = composer.rememberedValue();
            // Empty marks a slot that was never written, which is the first composition of this
            // cell.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new CardDismissStateCallback(showUnavailableState, inActiveSetState, unavailableState, this.actions, card);
                composer.updateRememberedValue(remembered);
            }
            Function1 confirmStateChange = (Function1) remembered;
            composer.endReplaceGroup();

            // The remembered callback becomes the dismiss state's confirmation hook for state
            // changes.
            DismissState dismissState = SwipeToDismissKt.rememberDismissState(null, confirmStateChange, composer, 0, 1);
            // Both swipe directions are enabled; the background comes from a shared singleton
            // lambda, and the foreground is a remembered composable lambda built from this card
            // and its flags.
            SwipeToDismissKt.SwipeToDismiss(dismissState, null,
                    SetsKt.setOf(new DismissDirection[]{DismissDirection.StartToEnd, DismissDirection.EndToStart}), null,
                    ComposableSingletons$AdminScreenRefactoredKt.INSTANCE.getLambda$1395721625$app_prodStoreRelease(),
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-3724390, true,
                            new CardSwipeContent(this.cardSortMethod, this.actions, card, isInActiveSet, this.categories,
                                    isUnavailable, this.showUnavailableCardsInActiveSet, this.hasActiveSet),
                            composer, 54),
                    composer, 221568, 10);
            composer.endReplaceGroup();
        } else {
            composer.startReplaceGroup(-717526016);

            composer.startReplaceGroup(-1547155376);
            Function0 onClick;
            // The click handler exists only under CUSTOM_ORDER; any other sort method passes null,
            // and its remember group is then never opened.
            if (this.cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                composer.startReplaceGroup(-1633490746);
                boolean invalidOnClick = composer.changedInstance(this.actions) | composer.changed(card);
                Object rememberedOnClick = composer.rememberedValue();
                if (invalidOnClick || rememberedOnClick == Composer.Companion.getEmpty()) {
                    rememberedOnClick = new CardSortOnClick(this.actions, card);
                    composer.updateRememberedValue(rememberedOnClick);
                }
                onClick = (Function0) rememberedOnClick;
                composer.endReplaceGroup();
            } else {
                onClick = null;
            }
            composer.endReplaceGroup();

            // A separate group for the long-click handler, built under the same condition and
            // rebuilt on the same inputs as the click handler.
            composer.startReplaceGroup(-1547149902);
            if (this.cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                composer.startReplaceGroup(-1633490746);
                boolean invalidOnLongClick = composer.changedInstance(this.actions) | composer.changed(card);
                Object rememberedOnLongClick = composer.rememberedValue();
                if (invalidOnLongClick || rememberedOnLongClick == Composer.Companion.getEmpty()) {
                    rememberedOnLongClick = new CardSortOnLongClick(this.actions, card);
                    composer.updateRememberedValue(rememberedOnLongClick);
                }
                onLongClick = (Function0) rememberedOnLongClick;
                composer.endReplaceGroup();
            }
            composer.endReplaceGroup();

            // In this layout availability comes from the card's own flag, not from unavailableIds.
            boolean unavailableNow = card.getUnavailableNow();

            // Each of the six handlers below follows the same pattern: it gets its own group, is
            // rebuilt only when the actions instance or the card changes, and is otherwise reused
            // from its slot.
            composer.startReplaceGroup(-1633490746);
            boolean invalidAction4 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction4 = composer.rememberedValue();
            if (invalidAction4 || rememberedAction4 == Composer.Companion.getEmpty()) {
                rememberedAction4 = new CardAction4(this.actions, card);
                composer.updateRememberedValue(rememberedAction4);
            }
            Function0 action4 = (Function0) rememberedAction4;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1633490746);
            boolean invalidAction5 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction5 = composer.rememberedValue();
            if (invalidAction5 || rememberedAction5 == Composer.Companion.getEmpty()) {
                rememberedAction5 = new CardAction5(this.actions, card);
                composer.updateRememberedValue(rememberedAction5);
            }
            Function0 action5 = (Function0) rememberedAction5;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1633490746);
            boolean invalidAction6 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction6 = composer.rememberedValue();
            if (invalidAction6 || rememberedAction6 == Composer.Companion.getEmpty()) {
                rememberedAction6 = new CardAction6(this.actions, card);
                composer.updateRememberedValue(rememberedAction6);
            }
            Function0 action6 = (Function0) rememberedAction6;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1633490746);
            boolean invalidAction7 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction7 = composer.rememberedValue();
            if (invalidAction7 || rememberedAction7 == Composer.Companion.getEmpty()) {
                rememberedAction7 = new CardAction7(this.actions, card);
                composer.updateRememberedValue(rememberedAction7);
            }
            Function0 action7 = (Function0) rememberedAction7;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1633490746);
            boolean invalidAction8 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction8 = composer.rememberedValue();
            if (invalidAction8 || rememberedAction8 == Composer.Companion.getEmpty()) {
                rememberedAction8 = new CardAction8(this.actions, card);
                composer.updateRememberedValue(rememberedAction8);
            }
            Function0 action8 = (Function0) rememberedAction8;
            composer.endReplaceGroup();

            composer.startReplaceGroup(-1633490746);
            boolean invalidAction9 = composer.changedInstance(this.actions) | composer.changed(card);
            Object rememberedAction9 = composer.rememberedValue();
            if (invalidAction9 || rememberedAction9 == Composer.Companion.getEmpty()) {
                rememberedAction9 = new CardAction9(this.actions, card);
                composer.updateRememberedValue(rememberedAction9);
            }
            Function0 action9 = (Function0) rememberedAction9;
            composer.endReplaceGroup();

            // This branch runs only when hasActiveSet is false, so the flag passed last is always
            // false here; the card's own unavailableNow is passed alongside it.
            CardGridItemKt.CardGridItem(card, this.categories, action4, action5, action6, onClick, onLongClick, action7,
                    action8, action9, null, null, unavailableNow, false, true, this.hasActiveSet, composer, 0, 27654, 2048);
            composer.endReplaceGroup();
        }
        // Closes the outer group opened at the top, for either branch.
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
