/*
 * Bundles a user profile, access and refresh tokens, permissions, drawing wrappers, custom fields,
 * an owner id and a server version. mergeFrom folds another instance into this one, taking most
 * fields outright but treating the drawing list incrementally. allowedToMeasure reads the
 * permissions to decide whether measurement writing is allowed.
 */
package com.raldetia.mcaliper.model.dto;

import java.util.ArrayList;
import java.util.List;

public class RaldeTiaUserWrapper {

    private RaldeTiaUserProfile user;
    private String accessToken;
    private String refreshToken;
    private Permission[] permissions;
    private List<DrawingWrapper> drawingWrappers;
    private ArrayList customFields;
    private long ownerId;
    private String serverVersion;

    public RaldeTiaUserWrapper(RaldeTiaUserProfile user, String refreshToken, String accessToken,
                              Permission[] permissions, List<DrawingWrapper> drawingWrappers,
                              ArrayList customFields, long ownerId, String serverVersion) {
        this.user = user;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.permissions = permissions;
        this.drawingWrappers = drawingWrappers;
        this.customFields = customFields;
        this.ownerId = ownerId;
        this.serverVersion = serverVersion;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public RaldeTiaUserProfile getUser() {
        return user;
    }

    public List<DrawingWrapper> getDrawingWrappers() {
        return drawingWrappers;
    }

    public ArrayList getCustomFields() {
        return customFields;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Copies user, access token, permissions, custom fields, owner id and server version from
     * other, while refreshToken keeps its current value. The drawing list takes one of three
     * paths: other's non-empty list replaces ours, an empty or null current list becomes dws, or
     * else the current list is edited in place, which requires it to be mutable.
     */
    public void mergeFrom(RaldeTiaUserWrapper other, List<DrawingWrapper> dws, List<DeletedDrawing> deletedDrawings) {
        this.user = other.getUser();
        this.accessToken = other.getAccessToken();
        this.permissions = other.getPermissions();

        if (other.getDrawingWrappers() != null
                && !other.getDrawingWrappers().isEmpty()) {
            this.drawingWrappers = other.getDrawingWrappers();
        } else if (this.drawingWrappers == null
                || this.drawingWrappers.isEmpty()) {
            this.drawingWrappers = dws;
        } else {
            // Each deleted entry removes at most the first wrapper whose drawing id matches;
            // wrappers with no drawing are never removed.
            if (deletedDrawings != null && !deletedDrawings.isEmpty()) {
                for (DeletedDrawing dd : deletedDrawings) {
                    DrawingWrapper dwToRemove = null;
                    for (DrawingWrapper dw : this.drawingWrappers) {
                        if (dw.getDrawing() != null
                                && dw.getDrawing().getId() == dd.getDrawingId()) {
                            dwToRemove = dw;
                            break;
                        }
                    }
                    if (dwToRemove != null)
                        this.drawingWrappers.remove(dwToRemove);
                }
            }
            // changed drawings are moved to the front, keeping their order
            if (dws != null && !dws.isEmpty()) {
                // Entries found by equals are removed before reinserting, so no duplicates remain.
                // For example, current [A, B, C] with dws [C', D], where C' equals C, becomes [C',
                // D, A, B].
                int i = 0;
                for (DrawingWrapper dw : dws) {
                    int existingIndex = this.drawingWrappers.indexOf(dw);
                    if (existingIndex >= 0) {
                        DrawingWrapper existing = this.drawingWrappers.get(existingIndex);
                        this.drawingWrappers.remove(existing);
                    }
                    this.drawingWrappers.add(i, dw);
                    i++;
                }
            }
        }

        this.customFields = other.getCustomFields();
        this.ownerId = other.getOwnerId();
        this.serverVersion = other.getServerVersion();
    }

    /**
     * Returns true when any permission of type MEASUREMENT or MY_MEASUREMENT lists WRITE among its
     * actions; null permissions give false. Calling equals on the enum constant means a null type
     * simply does not match.
     */
    public boolean allowedToMeasure() {
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (Permission.Type.MEASUREMENT.equals(permission.getType())
                        || Permission.Type.MY_MEASUREMENT.equals(permission.getType())) {
                    for (Permission.Action action : permission.getActions()) {
                        if (action == Permission.Action.WRITE) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Permission[] getPermissions() {
        return permissions;
    }

    public boolean hasMultipleTools() {
        return true;
    }
}
