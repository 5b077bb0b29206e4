/**
 * The container of a list: gives the control that shows the list's caption.
 */
interface ListParent {
	public ControlBase getLinkedControl();
}
