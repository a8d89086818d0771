/*
 * Records which drawing was deleted and by which operator, both by name and by id; only the
 * drawing id has a getter.
 */
package com.raldetia.mcaliper.model.dto;

public class DeletedDrawing
{
    private long drawingId;
    private String deletingOperator;
    private long deletingOperatorId;

    public DeletedDrawing(long a_drawingId, String a_deletingOperator, long a_deletingOperatorId)
    {
        drawingId = a_drawingId;
        deletingOperator = a_deletingOperator;
        deletingOperatorId = a_deletingOperatorId;
    }

    public long getDrawingId()
    {
        return drawingId;
    }
}
