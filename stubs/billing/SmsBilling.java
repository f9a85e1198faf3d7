package billing;

/**
 * Stands in for the operator's SMS billing service, which is not part of this build: no message
 * is sent and no charge is ever made, so every charge is answered unpaid. Only tests call
 * setPaid to make it answer paid.
 */
public final class SmsBilling {
   private static boolean paid;

   /**
    * Asks the operator to charge price yuan; true when the charge went through.
    */
   public static boolean charge(int price) {
      return paid;
   }

   public static void setPaid(boolean answer) {
      paid = answer;
   }
}
