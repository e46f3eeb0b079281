final class MarkerLinesShape extends DraggableShape {
    public MarkerLinesShape() {
    }

    @Override
    protected final void buildPath(ImagePanel panel) {
        path.reset();
        // Each marker is a vertical tick that runs 15 pixels above and below its point.
        path.moveTo((float) scale, (float) (originY - 15));
        path.lineTo( (float) scale, (float) (originY + 15));
        path.moveTo( (float) originX, (float) (rotation - 15));
        path.lineTo( (float) originX, (float) (rotation + 15));
        // The markers follow the endpoints so that dragging hits the same points.
        markers[0].setLocation(scale, originY);
        markers[1].setLocation(originX, rotation);
    }
}
