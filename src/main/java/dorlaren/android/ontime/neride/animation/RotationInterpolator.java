package dorlaren.android.ontime.neride.animation;

/**
 * An interpolator that is designed to take 2 angle degrees and calculate
 * the correct course angle that is in between the two.
 */
public interface RotationInterpolator {
  
  public float interpolate(float input, float startCourse, float endCourse);
  
  
  /**
   * Course linear solves the problem of moving incrementally across the boundary of
   * 359 degrees to 0 degrees (and vice versa).  If the delta between the two points is
   * greater then 180 degrees then set it so that the delta takes the shortest path
   * around the circle.
   */
  static public class CourseLinear implements RotationInterpolator {
    
    public float interpolate(float input, float startCourse, float endCourse) {
      float courseDelta = endCourse - startCourse;
      if (Math.abs(courseDelta) > 180) {
        courseDelta -= 360 * Math.signum(courseDelta);
      }
      float newCourse = startCourse + courseDelta * input;
      if (newCourse > 360) {
        newCourse -= 360;
      } else if (newCourse < 0) {
        newCourse += 360;
      }
      return newCourse;
    }
    
  }
  
}
