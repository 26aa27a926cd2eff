/*
 * Lets a type hand out the question item set it holds.
 */
package at.ixdavan.bauinf.db.poi.question;

public interface ItemSetHolder<E extends QuestionItemSet<?, ?, ?, ?>> {
	public E getItemSet();
}
