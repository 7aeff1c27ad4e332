package br.gov.tordetra.govi.ui.helper;

import android.content.Context;
import android.content.res.Resources;

import br.gov.tordetra.govi.service.GoviNotificationService;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Classe responsável por atualizar o número de itens não lidos no badge do aplicativo,
 * que numa situação tradicional é o número em vermelho no canto superior direito do ícone do aplicativo
 */

/**
 * @note classe abstrata, impedindo que seja instanciada
 */
public abstract class BadgeHelper {

    /**
     * @param offset    número de avisos não lidos que devem ser subtraídos ou acrescentados
     *                  ao total de notificações não lidas
     */
    public static void updateBadge(Context context, Resources resources, int offset) {
        // The badge is the stored unread count plus the offset, so a negative offset lowers it: 5
        // unread with offset -1 shows 4.
        ShortcutBadger.applyCount(context, new GoviNotificationService(context, resources).getUnreadNotificationsCount() + offset);
    }

}
