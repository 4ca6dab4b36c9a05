/**
 * Walks the values back and forth, repeating each end: {1,2,3} gives 1,2,3,3,2,1,1,2. setValues
 * must be called before next.
 */
public class Oscillator2 {

   private int index;
   private int direction;
   private int values[];

   public Oscillator2() {
     index = -1;
     direction = 1;
   }
   
   public Oscillator2(int[] values) {
     this();
     setValues(values);
   }

   public void setValues(int[] values) {
     this.values = values;
   }

   public int next() {
     index += direction;
     if (index > values.length-1) {
       index = values.length-1;
       direction = -direction;
     } else if (index < 0) {
       index = 0;
       direction = -direction;
     }
     return values[index];
   }

}
