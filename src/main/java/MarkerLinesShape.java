final class MarkerLinesShape extends DraggableShape {
    public MarkerLinesShape() {
    }

    @Override
    protected final void buildPath(ImagePanel panel) {
        path.reset();
        // Each marker is a vertical tick that runs 15 pixels above and below its point.
        path.moveTo((float) firstX, (float) (firstY - 15));
        path.lineTo( (float) firstX, (float) (firstY + 15));
        path.moveTo( (float) secondX, (float) (secondY - 15));
        path.lineTo( (float) secondX, (float) (secondY + 15));
        // The vertices follow the endpoints so that dragging hits the same points.
        vertices[0].setLocation(firstX, firstY);
        vertices[1].setLocation(secondX, secondY);
    }
}
