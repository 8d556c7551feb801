/*
 * Turns platform drag events into calls on a root drag-and-drop node. Drag start and drag end run
 * a visitor on the root and, when it asks to continue, over the rest of the tree through
 * Packing.traverse; location, enter, exit and drop go straight to the root. Only the start and
 * drop branches can return true to the platform.
 */
package unnamed

import android.view.DragEvent
import android.view.View
import androidx.compose.ui.platform.`DragAndDropModifierOnDragListener$modifier$1`

/**
 * Feeds platform drag events to the root node. Nodes that took part in a started drag are kept in
 * interestedNodes until that drag ends.
 */
class DragAndDropListener(owner: DragAndDropOwner) :
    View.OnDragListener,
    DragAndDropTarget {

    /**
     * Root of the node tree; every event handled below starts at this node.
     */
    @JvmField
    val dragAndDropNode = DragAndDropNode(NodeFactory.rootHandler)
    @JvmField
    val interestedNodes = InterestedNodes(0)
    @JvmField
    val modifierListener = `DragAndDropModifierOnDragListener$modifier$1`(this)

    override fun onDrag(view: View?, dragEvent: DragEvent): Boolean {
        val event = DragAndDropEvent(dragEvent)
        val action = dragEvent.action
        val continueTraversal = TraversalState.ContinueTraversal
        val node = dragAndDropNode
        return when (action) {
            // The root is evaluated first and the descendants are traversed only if it asks to
            // continue; the evaluation records acceptance in the shared BooleanRef, and that flag
            // is returned after every interested node has received onStarted.
            DragEvent.ACTION_DRAG_STARTED -> {
                val accepted = kotlin.jvm.internal.Ref.BooleanRef()
                val evaluation = DragStartEvaluation(
                    event,
                    node,
                    accepted
                )
                if (evaluation.invoke(node) == continueTraversal) {
                    Packing.traverse(
                        node,
                        evaluation
                    )
                }
                val couldStartDrag = accepted.element
                val iterator = ChildIterator(interestedNodes)
                while (iterator.hasNext()) {
                    (iterator.next() as DragAndDropNode).onStarted(event)
                }
                couldStartDrag
            }

            // Location, entered and exited events reach only the root and always return false.
            DragEvent.ACTION_DRAG_LOCATION -> {
                node.onMoved(event)
                false
            }

            DragEvent.ACTION_DROP -> {
                node.onDrop(event)
            }

            // The end is broadcast the same way as the start, and the interested set is cleared
            // after the traversal, so the next drag begins with an empty set.
            DragEvent.ACTION_DRAG_ENDED -> {
                val endAction = TraversalAction(event, 9)
                if (endAction.invoke(node) == continueTraversal) {
                    Packing.traverse(node, endAction)
                }
                interestedNodes.clear()
                false
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                node.onEntered(event)
                false
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                node.onExited(event)
                false
            }

            else -> false
        }
    }
}
