/**
 * Exception whose message joins optional text, the reader's position and the cause's string; it
 * keeps the cause in a public field, and printStackTrace prints the message then the cause's trace
 * while holding System.err's lock.
 */
public class ParseException extends Exception{

    public Throwable cause;


    public ParseException(String msg, MarkupReader reader, Throwable e) {
        super(((msg == null)?"":(msg+" "))+((reader == null)?"":"(position:"+reader.getPosition()+") ")+((e == null)?"":("caused by: "+e)));
        if (reader != null){
            reader.mark();
            reader.reset();
        }
        cause = e;
    }

    public void printStackTrace() {
        if (cause == null){
            super.printStackTrace();
        }else{
            synchronized(System.err){
                System.err.println(super.getMessage()+"; nested exception is:");
                cause.printStackTrace();
            }
        }
    }



}
