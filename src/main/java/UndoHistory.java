/**
 * Keeps the moves as a doubly linked list of UndoNodes, oldest at head and newest at tail, with
 * null cards marking a pass. rewind takes the newest real play from findLastWithData, then walks
 * forward from current, appending a pass for each empty seat until it reaches a seat with cards or
 * that play's owner, and makes that seat current. current must therefore be set before rewind.
 * getEnds returns the tail and the node before it.
 */
class UndoHistory {
    public UndoNode head;
    public UndoNode tail;
    public Pile current;
    
    public UndoHistory() {
        head = null;
        tail = null;
        current = null;
    }
    
    public void clear() {
        while(head != null) {
            UndoNode tmp = head;
            head = head.next;
            tmp.next = null;
            tmp.prev = null;
            tmp.owner = null;
        }
        tail = null;
        head = null;
        System.gc();
    }
    
    public void add(Pile p,byte [][] d) {
        UndoNode node = new UndoNode(p,d);
        if (head == null) {
            head = node;
        }
        if (tail != null) {
            tail.next = node;
        }
        node.prev = tail;
        tail = node;
    }
    
    public UndoNode findLastWithData() {
        UndoNode tmp = head;
        UndoNode last = null;
        while (tmp != null) {
            if (tmp.cards != null) {
                last = tmp;
            }
            tmp = tmp.next;
        }
        return last;
    }

    public void rewind() {
        Pile tmp = current.next;
        UndoNode last = findLastWithData();
        while (tmp.isEmpty() && last != null && last.owner != tmp) {
            add(tmp,null);
            tmp = tmp.next;
        }
        current = tmp;
    }
    
    public UndoNode [] getEnds() {
        UndoNode [] result = new UndoNode[2];
        result[0] = tail;
        if (tail != null) {
            result[1] = tail.prev;
        }
        return result;
    }
}
