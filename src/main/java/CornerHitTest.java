/*
 * Tests a pointer location against two parameter controls by sampling four points a quarter unit
 * diagonally around it. Each sample that either control rejects is dropped, and acceptsPoint
 * reports a hit when at least one survives, storing both controls' values at the exact point.
 * getWeight turns the survivor count into a fraction, so it reflects only the most recent
 * acceptsPoint call.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

final class CornerHitTest extends HitTestBase
{
	private Point2D.Double[] cornerOffsets = new Point2D.Double[] {
		new Point2D.Double(-0.25D, 0.25D), new Point2D.Double(0.25D, 0.25D),
		new Point2D.Double(-0.25D, -0.25D), new Point2D.Double(0.25D, -0.25D) };

	/**
	 * Corners still active after the last acceptsPoint call, from 0 to 4; it stays 0 until
	 * acceptsPoint first runs.
	 */
	private int hitCount;

	private Point2D.Double[] cornerPoints =
		new Point2D.Double[] { new Point2D.Double(0.0D, 0.0D),
							   new Point2D.Double(0.0D, 0.0D), new Point2D.Double(0.0D, 0.0D),
							   new Point2D.Double(0.0D, 0.0D) };
	private boolean[] cornerActive =
		new boolean[] { true, true, true, true };

	public CornerHitTest(ParameterControl firstControl, ParameterControl secondControl)
	{
		super(firstControl, secondControl);
	}

	@Override
	public final boolean acceptsPoint(Point point)
	{
		// All four corners are moved and reactivated on each call, so no rejection carries over
		// from an earlier point.
		for (int i = 0; i < 4; i++) {
			this.cornerPoints[i].setLocation(
				this.cornerOffsets[i].x + point.x,
				this.cornerOffsets[i].y + point.y
			);
			this.cornerActive[i] = true;
		}

		this.hitCount = 4;

		for (int i = 0; i < 4; i++) {
			if (this.cornerActive[i] &&
					this.rejectsFirst(
						this.firstControl.valueAtPoint2D(
							this.cornerPoints[i]))) {
				this.hitCount--;
				this.cornerActive[i] = false;
			}

			// The cornerActive guard stops a corner rejected by both controls from being counted
			// twice.
			if (this.cornerActive[i] &&
					this.rejectsSecond(
						this.secondControl.valueAtPoint2D(
							this.cornerPoints[i]))) {
				this.hitCount--;
				this.cornerActive[i] = false;
			}
		}

		// Hit if any corner survives. For example, 3 survivors give a weight of 0.75.
		if (this.hitCount > 0) {
			this.firstValue = this.firstControl.valueAtPoint(point);
			this.secondValue = this.secondControl.valueAtPoint(point);
			return true;
		}

		return false;
	}

	@Override
	public final double getWeight()
	{
		// Gives 0, 0.25, 0.5, 0.75 or 1.
		return this.hitCount / 4.0;
	}
}
