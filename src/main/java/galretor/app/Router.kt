/*
 * Maps a route string to a screen: strings starting with http open WebActivity, other paths are
 * matched on the part before any query and start the matching activity with query values as
 * extras. Tab routes start MainActivity and post a MainTabEvent with the tab index 500 ms later on
 * Core.handler. Order routes run inside sessionAction. Unmatched paths do nothing, and anything
 * thrown is printed and swallowed.
 */
package galretor.app

import android.content.Context
import android.net.Uri

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import galretor.app.bus.MainTabEvent
import galretor.app.config.Config
import galretor.app.extension.sessionAction
import galretor.app.helper.UnicornHelper
import galretor.app.ui.common.WebActivity
import galretor.app.ui.main.LiveActivity
import galretor.app.ui.main.MainActivity
import galretor.app.ui.order.OrderActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.product.AuctionActivity
import galretor.app.ui.product.EvaluationActivity
import galretor.app.ui.product.ExternalCardActivity
import galretor.app.ui.product.MarketActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.app.ui.product.RelatedActivity
import galretor.app.ui.product.SearchActivity
import galretor.app.ui.usercenter.QAActivity
import galretor.core.Core
import galretor.core.bus.RxBus

import org.jetbrains.anko.startActivity

object Router {
  fun navigate(context: Context, path: String) {
    try {
      val uri = Uri.parse(path)

      // Checked before the route is split, so https links and any other http-prefixed string go to
      // the web page unchanged.
      if (path.startsWith("http")) {
        context.startActivity<WebActivity>("url" to path)
        return
      }

      // For "/pages/bid/bid?id=7" routePath is "/pages/bid/bid", while uri still parses the full
      // string, so getQueryParameter sees id=7.
      val routePath = if (path.contains("?")) path.split("?")[0] else path

      when (routePath) {
        "/pages/index/index" -> {
          context.startActivity<MainActivity>()
          // The event is posted 500 ms after startActivity returns, not when MainActivity is
          // created; the index is 0 here, 3 for my, 1 for bids and 2 for marketing.
          Core.handler.postDelayed({
            RxBus.defaultBus.post(MainTabEvent(0))
          }, 500)
        }
        "/pages/order-list/order-list" -> {
          context.sessionAction {
            context.startActivity<OrderActivity>()
          }

        }
        "/pages/product-detail/product-detail" -> {
          // A missing id is sent as an empty string; the auction, evaluation and moment routes
          // fall back to "current" instead.
          val id = uri.getQueryParameter("id") ?: ""
          context.startActivity<ProductDetailActivity>("id" to id, "type" to "teamup")
        }
        "/pages/my/my" -> {
          context.startActivity<MainActivity>()
          Core.handler.postDelayed({
            RxBus.defaultBus.post(MainTabEvent(3))
          }, 500)
        }
        "/pages/qiyu" -> {
          UnicornHelper.launch(context)
        }
        "/pages/order-detail/order-detail" -> {
          context.sessionAction {
            val id = uri.getQueryParameter("id") ?: ""
            context.startActivity<OrderDetailActivity>("id" to id)
          }

        }
        "/pages/search/search" -> {
          val word = uri.getQueryParameter("word") ?: ""
          // Search without a type defaults to teamup, the same type the product-detail route
          // always sends.
          val type = uri.getQueryParameter("type") ?: "teamup"
          context.startActivity<SearchActivity>("type" to type, "word" to word)
        }
        "/pages/faq/faq" -> {
          context.startActivity<QAActivity>()
        }
        "/pages/card-query/card-query" -> {
          context.startActivity<ExternalCardActivity>()
        }
        // 师徒界面
        "/pages/related-list/related-list" -> {
          context.startActivity<RelatedActivity>()
        }
        /* 拍卖 */
        "/pages/auction-list/auction-list" -> {
          context.startActivity<AuctionActivity>()
        }
        // 拍卖会详情
        "/pages/auction/auction" -> {
          val id = uri.getQueryParameter("id") ?: "current"
          context.startActivity<ProductDetailActivity>("id" to id, "type" to "auction")
        }
        // 竞拍记录
        "/pages/bid-list/bid-list" -> {
          context.startActivity<MainActivity>()
          Core.handler.postDelayed({
            RxBus.defaultBus.post(MainTabEvent(1))
            RxBus.defaultBus.post(MainTabEvent(1))
          }, 500)
        }
        // 竞拍
        "/pages/bid/bid" -> {
          val id = uri.getQueryParameter("id") ?: ""
          context.startActivity<ProductDetailActivity>("id" to id, "type" to "bid")
        }
        // 评测列表
        "/pages/evaluation-list/evaluation-list" -> {
          context.startActivity<EvaluationActivity>()
        }
        // 评测详情页
        "/pages/evaluation/evaluation" -> {
          val id = uri.getQueryParameter("id") ?: "current"
          context.startActivity<ProductDetailActivity>("id" to id, "type" to "evaluation")
        }
        // 用户协议
        "/pages/agreement/agreement" -> {
          // Uses whatever protocolUrl holds at call time, which AppShare overwrites when startup
          // info with links arrives.
          context.startActivity<WebActivity>(
            "url" to Config.info.protocolUrl,
            "title" to "用户协议"
          )
        }
        "/pages/marketing/marketing" -> {
          context.startActivity<MainActivity>()
          Core.handler.postDelayed({
            RxBus.defaultBus.post(MainTabEvent(2))
            RxBus.defaultBus.post(MainTabEvent(2))
          }, 500)
        }
        // 直播单独
        "/pages/live/live" -> {
          val id = uri.getQueryParameter("id")
          // Only an id present in the query launches the WeChat mini program; otherwise
          // LiveActivity opens in-app.
          if (id != null) gotoLive(context, id) else context.startActivity<LiveActivity>()
        }
        "/pages/chaika/chaika" -> {
          context.startActivity<MarketActivity>()
        }
        // 资讯
        "/pages/moment/moment" -> {
          val id = uri.getQueryParameter("id") ?: "current"
          context.startActivity<ProductDetailActivity>("id" to id, "type" to "moment")
        }
      }
    } catch (e: Throwable) {
      e.printStackTrace()
    }
  }

  /**
   * Creates a WeChat API for the configured app id and sends a launch request for the release mini
   * program, with roomId placed into its live page path as roomid.
   */
  fun gotoLive(context: Context, roomId: String) {
    val api = WXAPIFactory.createWXAPI(context, Config.info.wechatId)

    val req = WXLaunchMiniProgram.Req()
    req.userName = "gh_000000000000"
    req.path = "/pages/live/live?roomid=$roomId"
    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    api.sendReq(req)
  }
}
