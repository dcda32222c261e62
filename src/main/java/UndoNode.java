/**
 * One history entry: the seat that acted and its cards, or null for a pass.
 */
class UndoNode {
    public byte [][] cards;
    public Pile owner;
    public UndoNode next;
    public UndoNode prev;

    public UndoNode(Pile p,byte [][] d) {
        cards = d;
        owner = p;
        next = null;
        prev = null;
    }
}
