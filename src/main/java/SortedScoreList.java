import java.util.Vector;

/**
// Provides means to keep, sort & traverse a list of given
// object references, ordered by an ascending floating point score.
**/
class SortedScoreList {
	/**
		Local score table.
	*/
	protected Vector scores = new Vector();
	/**
		Vector of avatars, kept in sync with scores.
	*/
	protected Vector keys = new Vector();
	
	private Object[] keyArray;
	
	private int upperBound = -1;
	private int lowerBound = -1;
	
	/**
		SortedScoreList() constructor
	*/
	public SortedScoreList( int lowerBound, int upperBound){
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	/**
		Recomputes every score as the distance of its key to the given
		position and resorts the list.
	*/
	protected synchronized void rescore( float[]  pos){
		// All keys must be Avatar3D. Each score becomes that key's distance to pos, and then the
		// pairs are resorted.
		int i, sz = scores.size();
		for (i = 0; i<sz; i++)
		{
			Avatar3D obj = (Avatar3D) keys.elementAt(i);
			Float key = new Float(obj.distanceTo( pos ));
			scores.removeElementAt(i);
			scores.insertElementAt(key, i);
		}
		resort();
	}//rescore()


	/**
		local itemAt() member. 1-base indexing
	*/
	protected synchronized Avatar3D itemAt( int i){
		try{
			return (Avatar3D) keys.elementAt(i-1);
		}
		catch(Exception e){return null;}
	}

	/**
	 * An out-of-range index returns -1, which cannot be told apart from a stored score of -1.
	 */
	protected synchronized float scoreAt( int i){
		try{
			return ((Float) scores.elementAt(i-1)).floatValue();
		}
		catch(Exception e){return -1.0F;}
	}
	
	/**
	 * Returns -1 when the object is not in the list.
	 */
	protected synchronized float scoreOf(Avatar3D obj) {
		// linear search over the keys
		int idx = keys.indexOf(obj);
		if (idx != -1) {
			return ((Float) scores.elementAt(idx)).floatValue();
		} else {
			return -1.0F;
		}
	}

	/**
		local insert() member
		@param s Score of the inserted item.
		@param element Address of the inserted item.
	*/
	protected synchronized void insert( float s, Object element){
		// see if the element is already there
		int findIdx = keys.indexOf(element);
		if ( findIdx != -1 ) {
			Float findScore = (Float) scores.elementAt(findIdx);
			// Re-inserting an element with the same score does nothing. A different score moves it
			// to its new sorted position.
			if (findScore.floatValue() != s) {
				// if present at the same score, do nothing
				// otherwise, take it out from the vector
				scores.removeElementAt(keys.indexOf(element));
				keys.removeElement(element);
			} else {
				return;
			}
		}

		// The element is not present (either was not there
		// from the beginning, either has just been taken out).
		// It makes sense to check if the list is at least
		// containing some entries:
		if (keys.isEmpty()) {
			scores.addElement(new Float(s));
			keys.addElement(element);
		} else {
			// there is some entry inside. Look for the correct insertion pos:
			int i = 0, sz = scores.size();
			// find proper insertion pos
			while (i < sz) {
				Float score = (Float) scores.elementAt(i);
				// The element is inserted before the first score not lower than s, so it goes
				// ahead of equal scores; inserting 3 into [1,3,3] gives index 1.
				if (!(s <= score.floatValue())) {
					++i;
				} else {
					break;
				}
			} // while 
			
			Float insertItem = new Float(s);
				
			// i now points at the first score not lower than s
			scores.insertElementAt(insertItem, i);
			keys.insertElementAt(element, i);
		} 
	}

	/**
		local remove() member
		@param e Item address to remove.
	*/
	protected synchronized void remove( Object e){
		int findIdx = keys.indexOf(e);
		if ( findIdx != -1 ) {
			scores.removeElementAt(findIdx);
			keys.removeElementAt(findIdx);
		}
	}

	/**
	 * Both vectors are rebuilt from the sorted arrays, so keys stay aligned with their scores.
	 */
	protected synchronized void resort(){
		int sz = scores.size();

		keyArray = new Object[ sz ];
		Float[] scoreArrayFloat = new Float[sz];
		scores.copyInto( scoreArrayFloat );
		keys.copyInto( keyArray );
		sortPairs( scoreArrayFloat, keyArray );
		scores.removeAllElements();
		keys.removeAllElements();
		for (int i = 0; i<sz; ++i) {
			scores.addElement(scoreArrayFloat[i]);
			keys.addElement(keyArray[i]);
		}
	}


	/**
	 * This is an O(n²) exchange sort. Keys are swapped with their scores, and equal scores may
	 * change order.
	 */
	private void sortPairs(Float[] s, Object[] e){
		for (int i = 0; i<=s.length-1; i++){
			for (int j = i+1; j<=s.length-1; j++){
				if (s[i].floatValue() > s[j].floatValue()){
					Float scoreBuf = s[i];
					s[i] = s[j];
					s[j] = scoreBuf;

					Object elemBuf = e[i];
					e[i] = e[j];
					e[j] = elemBuf;
				}
			}
		}
	}

	
}// SortedScoreList
