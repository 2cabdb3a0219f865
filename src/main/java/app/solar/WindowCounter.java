/*
 * Keeps two running long sums, total and acknowledged, under the object's monitor, and also reuses
 * the same fields for a pair of times worked out from an instant and a location. add grows the
 * sums with checks, and getUnacknowledged reads their difference under the same lock.
 * updateSunState overwrites total, acknowledged and streamId with epoch-millisecond times and a
 * 0/1 flag. kind, set by the constructor used, records which role an object has, and toString
 * prints the fields only for kind 0.
 */
package app.solar;

public final class WindowCounter {
   public static WindowCounter instance;
   public long total;
   public long acknowledged;
   // 0 for a stream window counter, 1 for the sun state calculator
   public final int kind;
   public int streamId;

   public WindowCounter() {
      this.kind = 1;
   }

   public WindowCounter(int streamId) {
      this.kind = 0;
      this.streamId = streamId;
   }

   /**
    * Bit 1 of flags zeroes totalSize and bit 2 zeroes acknowledgedSize before any check. Both sums
    * change under the counter's lock, and the fields keep the new sums even when the last check
    * throws. Example: with total 10 and acknowledged 4, add(c, 5, 3, 0) gives 15 and 7, while
    * flags 1 gives 10 and 7.
    */
   public static final void add(WindowCounter counter, long totalSize, long acknowledgedSize, int flags) {
      if ((flags & 1) != 0) {
         totalSize = 0;
      }

      if ((flags & 2) != 0) {
         acknowledgedSize = 0;
      }

      synchronized (counter) {
         if (totalSize < 0) {
            throw new IllegalStateException("Check failed.");
         } else if (acknowledgedSize < 0) {
            throw new IllegalStateException("Check failed.");
         } else {
            long nextTotal = counter.total + totalSize;
            counter.total = nextTotal;
            long nextAcknowledged = counter.acknowledged + acknowledgedSize;
            counter.acknowledged = nextAcknowledged;
            if (nextAcknowledged > nextTotal) {
               throw new IllegalStateException("Check failed.");
            }
         }
      }
   }

   // Solar window helpers
   public void updateSunState(long instantMillis, double latitude, double longitude) {
      // Subtracts the fixed millisecond offset, then divides by 86,400,000, the milliseconds in a
      // day, to get a fractional day count.
      float daysSinceJ2000 = (instantMillis - 946728000000L) / 8.64E07F;
      float meanAnomaly = 0.01720197F * daysSinceJ2000 + 6.24006F;
      double meanAnomalyRadians = meanAnomaly;
      double firstCenterTerm = Math.sin(meanAnomalyRadians) * 0.03341960161924362 + meanAnomalyRadians;
      double secondCenterTerm = Math.sin(2.0F * meanAnomaly) * 0.00034906598739326 + firstCenterTerm;
      double eclipticLongitude = Math.sin(meanAnomaly * 3.0F) * 5.236000106378924e-06 + secondCenterTerm + 1.796593063 + Math.PI;
      double longitudeHours = -longitude / 360.0;
      // Shifts by the longitude term, rounds to the nearest whole day, then adds the shifts back,
      // so transit and noon belong to that day.
      double julianDateOfDay = Math.round(daysSinceJ2000 - 0.0009F - longitudeHours) + 0.0009F + longitudeHours;
      double transit = Math.sin(meanAnomalyRadians) * 0.0053 + julianDateOfDay;
      double solarNoon = Math.sin(2.0 * eclipticLongitude) * -0.0069 + transit;
      double declination = Math.asin(Math.sin(0.4092797040939331) * Math.sin(eclipticLongitude));
      double latitudeRadians = 0.01745329238474369 * latitude;
      double sunHeightRadians = -0.10471975803375244;
      double hourAngleCosine = (Math.sin(sunHeightRadians) - Math.sin(declination) * Math.sin(latitudeRadians))
              / (Math.cos(declination) * Math.cos(latitudeRadians));

      // acos is defined only on -1..1. Values at or past either end return early with both times
      // set to -1, and only the flag tells the cases apart.
      if (hourAngleCosine >= 1.0d) {
         this.streamId = 1; // always dark
         this.total = -1;
         this.acknowledged = -1;
         return;
      }
      if (hourAngleCosine <= -1.0d) {
         this.streamId = 0; // always light
         this.total = -1;
         this.acknowledged = -1;
         return;
      }

      // acos gives 0..π radians, and dividing by 2π turns that into a fraction of a day from 0 to
      // 0.5.
      double hourAngle = (float) (Math.acos(hourAngleCosine) / 6.283185307179586d);
      // total gets the later time and acknowledged the earlier one, each converted from day counts
      // back to epoch milliseconds with the same offset.
      this.total = Math.round((solarNoon + hourAngle) * 8.64E07) + 946728000000L;
      this.acknowledged = Math.round((solarNoon - hourAngle) * 8.64E07) + 946728000000L;

      // Flag 0 only when the instant lies strictly between the two times; an instant equal to
      // either time gets 1.
      if (this.acknowledged < instantMillis && this.total > instantMillis) {
         this.streamId = 0;
      } else {
         this.streamId = 1;
      }
   }

   /**
    * Locks the same monitor as add, so it never sees one sum updated without the other.
    */
   public final synchronized long getUnacknowledged() {
      return this.total - this.acknowledged;
   }

   @Override
   public String toString() {
      // Any kind other than 0 falls back to Object's default text.
      switch (this.kind) {
         case 0:
            return "WindowCounter(streamId=" + this.streamId + ", total=" + this.total + ", acknowledged=" + this.acknowledged + ", unacknowledged=" + this.getUnacknowledged() + ")";
         default:
            return super.toString();
      }
   }
}
